/*
 * Connects plugin UI elements to native code. The public register, unregister and hierarchy
 * methods walk an element tree through getChilds() and pass each element's ID to a private native
 * overload. The update and query methods are native entry points that take an element together
 * with its ID. Registration visits a parent before its children, so each child's native call can
 * name a parent ID that is already registered, while unregistration visits children first. The
 * private initialize step reflects over the public fields of Style, keeps them in StyleFields and
 * writes their summed byte size into Style.BYTES.
 */
package net.zenvano.unity.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.callbacks.Callback;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.ui.UILabel;
import net.risingworld.api.ui.UIMesh;
import net.risingworld.api.ui.UIPainter2D;
import net.risingworld.api.ui.UIScrollView;
import net.risingworld.api.ui.UITarget;
import net.risingworld.api.ui.UITextField;
import net.risingworld.api.ui.style.Style;
import net.risingworld.api.ui.style.StyleColor;
import net.risingworld.api.ui.style.StyleEnum;
import net.risingworld.api.ui.style.StyleFloat;
import net.risingworld.api.ui.style.StyleImage;
import net.risingworld.api.ui.style.StyleLength;
import net.risingworld.api.ui.style.StyleScale;
import net.risingworld.api.ui.style.StyleTransformOrigin;
import net.risingworld.api.ui.style.StyleTranslate;

public final class PluginUIManager {

    public static boolean registerUIElementForPlayer(UIElement element, UITarget target, int playerDbID, boolean sendPacket) {
        // The enum target becomes its ordinal as a decimal string, so UITarget values and raw
        // string targets share one path; an ordinal of 2 is sent as "2".
        return registerUIElementForPlayer(element, String.valueOf(target.ordinal()), playerDbID, sendPacket);
    }

    public static boolean registerUIElementForPlayer(UIElement element, String target, int playerDbID, boolean sendPacket) {
        // This element is registered first, and a root passes -1 as its parent ID. Only this
        // element's native result is returned and the children's results are dropped, so true does
        // not prove the whole subtree was registered.
        boolean result = registerUIElementForPlayer(element, element.getID(), (element.getParent() == null) ? -1 : element.getParent().getID(), target, playerDbID, sendPacket);
        List<UIElement> childs = element.getChilds();
        if(childs != null) {
            for(UIElement child : childs) {
                // Recursion re-enters this string overload, so registration runs depth first and
                // each child follows its own parent.
                registerUIElementForPlayer(child, target, playerDbID, sendPacket);
            }
        }
        return result;
    }

    private static native boolean registerUIElementForPlayer(UIElement element, int elementId, int parentId, String target, int playerDbID, boolean sendPacket);

    public static boolean unregisterUIElementForPlayer(UIElement element, int playerDbID, boolean sendPacket){
        // Children are removed before their parent, the reverse of registration. As with
        // registration, only the result of this element's own native call is returned.
        List<UIElement> childs = element.getChilds();
        if(childs != null) {
            for(UIElement child : childs) {
                unregisterUIElementForPlayer(child, playerDbID, sendPacket);
            }
        }
        return unregisterUIElementForPlayer(element.getID(), playerDbID, sendPacket);
    }

    private static native boolean unregisterUIElementForPlayer(int elementId, int playerDbID, boolean sendPacket);

    /**
     * Unregisters the element and all of its children for all players
     * @param element The element to unregister
     * @param sendPacket Whether a packet should be sent to the client or not
     */
    public static void unregisterUIElementForAllPlayers(UIElement element, boolean sendPacket) {
        // Children are removed before their parent, in the same depth-first order as the
        // per-player variant.
        List<UIElement> childs = element.getChilds();
        if(childs != null) {
            for(UIElement child : childs) {
                unregisterUIElementForAllPlayers(child, sendPacket);
            }
        }
        unregisterUIElementForAllPlayers(element.getID(), sendPacket);
    }

    private static native void unregisterUIElementForAllPlayers(int elementId, boolean sendPacket);

    public static native UIElement[] getAllUIElementsOfPlayer(int playerDbID, boolean sendPacket);

    public static void updateHierarchy(UIElement parent, UIElement newChild) {
        // newChild is linked under parent, then each descendant is linked again under its own
        // parent, so native code sees the moved subtree level by level from the top. Only the
        // subtree of newChild is walked, never the parent.
        updateHierarchy(parent, parent.getID(), newChild, newChild.getID());
        List<UIElement> childs = newChild.getChilds();
        if(childs != null) {
            for(UIElement child : childs) {
                updateHierarchy(newChild, child);
            }
        }
    }

    private static native void updateHierarchy(UIElement parent, int parentId, UIElement newChild, int newChildId);

    public static native void updateUIElementClickable(UIElement element, int elementId, boolean clickable);

    public static native void updateUIElementPickable(UIElement element, int elementId, boolean pickable);

    public static native void updateUIElementStyle(UIElement element, int elementId, Style oldStyle, Style newStyle);

    public static native void updateUIElementStyleSheets(UIElement element, int elementId);

    public static native void updateUILabel(UILabel label, int elementId);

    public static native void updateUIPainter2D(UIPainter2D painter, int elementId);

    public static native void updateUIMesh(UIMesh mesh, int elementId);

    public static native void updateUIScrollView(UIScrollView scrollView, int elementId);

    public static native void updateUITextField(UITextField textField, int elementId, boolean value);

    public static native void getUITextFieldText(int playerDbId, UITextField textField, int elementId, Callback<String> callback);

    /* Public instance fields of the Style class, collected by initialize() */
    public static final ArrayList<Field> StyleFields = new ArrayList<>(64);

    /* Collects the Style fields and stores their total serialized size in Style.BYTES */
    private static void initialize() {
        System.out.println("Initialize plugin UI manager");
        try {
            // Clearing first stops a repeated call from listing every field twice.
            StyleFields.clear();

            // The count starts at 4. Each counted field adds 1, then a size set by its type, so a
            // Style with one StyleLength field and one StyleEnum field gives 4 + (1+6) + (1+2) =
            // 14.
            int totalBytes = 4;

            Field[] fields = Style.class.getFields();

            for(Field f : fields) {

                int modifiers = f.getModifiers();

                // Only public, non-static, non-transient fields count. getFields also returns
                // inherited public fields.
                if(!Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && !Modifier.isTransient(modifiers)) {
                    Class c = f.getType();
                    totalBytes += 1;

                    if(c == StyleLength.class) {
                        totalBytes += 6;
                    } else if(c == StyleFloat.class) {
                        totalBytes += 5;
                    } else if(c == StyleColor.class) {
                        totalBytes += 5;
                    } else if(c == StyleEnum.class) {
                        totalBytes += 2;
                    } else if(c == StyleTransformOrigin.class || c == StyleTranslate.class) {
                        totalBytes += 11;
                    } else if(c == StyleScale.class) {
                        totalBytes += 9;
                    } else if(c == StyleImage.class) {
                        totalBytes += 5;
                    } else {
                        // This is an Error, not an Exception, so the catch below lets it pass
                        // unwrapped. Any unknown field type stops setup instead of leaving
                        // Style.BYTES too small.
                        throw new ExceptionInInitializerError("Unknown style field type: " + c + " (" + f.getName() + ")");
                    }
                    // The list follows the order of Class.getFields, which the Java specification
                    // leaves unspecified.
                    StyleFields.add(f);
                }
            }

            // BYTES must be declared on Style itself and written as a static int through
            // setInt(null, ...). setAccessible allows a non-public field to be written, and access
            // is switched off again afterwards.
            Field bytesField = Style.class.getDeclaredField("BYTES");
            bytesField.setAccessible(true);
            bytesField.setInt(null, totalBytes);
            bytesField.setAccessible(false);

        } catch(Exception e) {
            // Reflection failures, such as a missing BYTES field, keep only the toString text of
            // the original exception and not the exception as a cause.
            throw new ExceptionInInitializerError("Unable to initialize UI manager: " + e.toString());
        }
    }

}
