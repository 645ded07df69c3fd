/*
 * Prepares post-processing data for native code. initialize reflects over the public instance
 * fields of PostProcessing, keeps them in EffectFields and writes their total serialized size into
 * PostProcessing.BYTES. updatePostProcessingProfile is the native entry point and takes a
 * PostProcessing object with a player ID, an index and an enable flag.
 */
package net.zenvano.unity.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import net.risingworld.api.objects.visuals.PostProcessing;

public final class PluginVisualsManager {

    public static final ArrayList<Field> EffectFields = new ArrayList<>(64);

    public static native void updatePostProcessingProfile(
            PostProcessing postProcessing,
            int playerDbId,
            int index,
            boolean enable);

    /* Collects the PostProcessing fields and stores their total serialized size in PostProcessing.BYTES */
    private static void initialize() {
        System.out.println("Initialize plugin visuals manager");
        try {
            EffectFields.clear();

            // The size starts at 4 and each public field adds 2. A field whose type is an Effect
            // subtype also adds its own counted fields: 4 for float, int or enum, 2 for short, and
            // 1 for boolean or byte. An Effect field holding a boolean and a float counts 2 + 1 +
            // 4 = 7.
            int totalBytes = 4;

            // Effect is loaded by name. If it is absent, the ClassNotFoundException ends
            // initialization through the catch below.
            Class effectClass = Class.forName("net.risingworld.api.objects.visuals.Effect");

            Field[] fields = PostProcessing.class.getFields();

            for(Field f : fields) {

                int modifiers = f.getModifiers();

                if(!Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && !Modifier.isTransient(modifiers)) {
                    Class c = f.getType();
                    totalBytes += 2;
                    if(effectClass.isAssignableFrom(c)) {
                        // Count the size of the effect's own fields
                        Field[] innerFields = c.getDeclaredFields();
                        for(Field fi : innerFields) {

                            int innerModifiers = fi.getModifiers();

                            // Private inner fields count here too, because getDeclaredFields lists
                            // every declared field whatever its visibility, but inherited fields
                            // do not count.
                            if(!Modifier.isStatic(innerModifiers) && !Modifier.isTransient(innerModifiers)) {
                                Class ci = fi.getType();

                                if(ci == float.class) {
                                    totalBytes += 4;
                                } else if(ci == int.class) {
                                    totalBytes += 4;
                                } else if(ci == boolean.class) {
                                    totalBytes += 1;
                                } else if(ci == byte.class) {
                                    totalBytes += 1;
                                } else if(ci == short.class) {
                                    totalBytes += 2;
                                } else if(ci.isEnum()) {
                                    totalBytes += 4;
                                } else {
                                    throw new ExceptionInInitializerError("Unknown inner field type: " + ci + " (" + fi.getName() + ")");
                                }
                            }
                        }
                    }
                    // Fields that are not of an Effect type are still listed, adding only their 2
                    // bytes.
                    EffectFields.add(f);
                }
            }

            Field bytesField = PostProcessing.class.getDeclaredField("BYTES");
            bytesField.setAccessible(true);
            bytesField.setInt(null, totalBytes);
            bytesField.setAccessible(false);

        } catch(Exception e) {
            throw new ExceptionInInitializerError("Unable to initialize visuals manager: " + e.toString());
        }
    }

}
