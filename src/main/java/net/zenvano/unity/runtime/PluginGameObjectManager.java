/*
 * Mirrors game objects, prefab settings and component changes to a native layer for each player,
 * and replays earlier changes when an object is registered for a player. The recording methods
 * store each change in one of two static histories keyed by object id, then forward it to a
 * private native method. registerGameObjectForPlayer reads those histories and sends each entry
 * again through the same native methods, then recurses into the object's children. Component
 * method arguments travel as a little-endian byte array with a count and one type tag per value.
 * All history access except initialize's runs in synchronized static methods that share the class
 * lock.
 */
package net.zenvano.unity.runtime;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.zenvano.unity.runtime.exceptions.PluginException;
import net.zenvano.unity.runtime.utils.InternalUtils;
import net.risingworld.api.assets.Asset;
import net.risingworld.api.assets.MeshAsset;
import net.risingworld.api.assets.ModelAsset;
import net.risingworld.api.assets.TextureAsset;
import net.risingworld.api.callbacks.Callback;
import net.risingworld.api.utils.ColorRGBA;
import net.risingworld.api.utils.Quaternion;
import net.risingworld.api.utils.Vector2f;
import net.risingworld.api.utils.Vector2i;
import net.risingworld.api.utils.Vector3f;
import net.risingworld.api.utils.Vector3i;
import net.risingworld.api.utils.Vector4f;
import net.risingworld.api.worldelements.GameObject;
import net.risingworld.api.worldelements.Prefab;

/**
 * Holds no instances. Every member is static, and the native methods take the object's id
 * alongside the object itself.
 */
public final class PluginGameObjectManager {
    
    /**
     * Maps each object id to the component actions recorded for it, ordered by each action's
     * latest call. ComponentKey equality decides which calls count as the same action and so
     * replace each other.
     */
    private static final Map<Integer, LinkedHashSet<ComponentKey>> componentUpdateHistory = new HashMap<>(16);
    /**
     * Maps each prefab id to the latest four packed values for each of its settings. The inner
     * maps are access-ordered LinkedHashMaps created in updatePrefab, so replay follows the order
     * of the last updates.
     */
    private static final Map<Integer, Map<PrefabKey, PrefabEntry>> prefabUpdateHistory = new HashMap<>(16);
    
    //--------------------------------------------------------------------------
    //------------------------------------------------- Player Synchronization
    //--------------------------------------------------------------------------
    
    public static synchronized boolean registerGameObjectForPlayer(GameObject element, int playerDbID, boolean sendPacket) {
        // The native call takes the parent's id, or -1 for a root object. The object is registered
        // before its history is replayed and before any child is, so each child follows its
        // parent.
        boolean result = registerGameObjectForPlayer(element, element.getID(), element.getParent() == null ? -1 : element.getParent().getID(), playerDbID, sendPacket);
        
        // The isEmpty check only skips the lookup when nothing is recorded. Replay goes through
        // the private native overloads, which leave the histories unchanged, so the set is never
        // modified while it is being iterated.
        if (!componentUpdateHistory.isEmpty()) {
            LinkedHashSet<ComponentKey> hashSet = componentUpdateHistory.get(element.getID());
            
            if (hashSet != null) {
                for (ComponentKey key : hashSet) {
                    System.out.println("Sync component method invokation " + element.getID() + ": " + key.component + "." + key.method);
                    
                    // Entries replay in set order. For add, remove and enable entries, the key's
                    // isProperty field holds the enabled flag that was recorded with them.
                    if (key.type == ComponentKey.UpdateType.InvokeMethod) {
                        invokeComponentMethod(element, element.getID(), key.path, key.component, key.method, key.isProperty, key.parameters);
                    } else if (key.type == ComponentKey.UpdateType.AddComponent) {
                        addOrRemoveComponent(true, element, element.getID(), key.path, key.component, key.isProperty);
                    } else if (key.type == ComponentKey.UpdateType.RemoveComponent) {
                        addOrRemoveComponent(false, element, element.getID(), key.path, key.component, key.isProperty);
                    } else if (key.type == ComponentKey.UpdateType.EnableDisableComponent) {
                        setComponentEnabled(element, element.getID(), key.path, key.component, key.isProperty);
                    }
                }
            }
        }
        
        // Only Prefab instances are checked for prefab history. The stored type ordinal and four
        // packed ints are passed unchanged, so the new player gets the same native calls that the
        // earlier updates made.
        if ((!prefabUpdateHistory.isEmpty()) && (element instanceof Prefab)) {
            System.out.println("Checking " + prefabUpdateHistory.size() + " previous prefab actions...");
            Map<PrefabKey, PrefabEntry> map = prefabUpdateHistory.get(element.getID());
            
            if (map != null) {
                for (Map.Entry<PrefabKey, PrefabEntry> entry : map.entrySet()) {
                    PrefabKey key = entry.getKey();
                    PrefabEntry value = entry.getValue();
                    System.out.println("Sync prefab action " + element.getID() + ": " + key.type + ", " + key.path + ", " + key.parameter);
                    
                    updatePrefab(element, element.getID(), key.type.ordinal(), key.path, key.parameter, value.value1, value.value2, value.value3, value.value4);
                }
            }
        }
        
        // Re-send the attach target explicitly through the private GameObject method.
        if (element.isAttached()) {
            // A failure here is printed and swallowed, so the children below are still registered
            // and the returned result is unaffected.
            try {
                Method updateAttachTarget = GameObject.class.getDeclaredMethod("updateAttachTarget");
                updateAttachTarget.setAccessible(true);
                updateAttachTarget.invoke(element);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // The recursion covers the whole subtree depth first. Only this object's native result is
        // returned; the children's results are discarded.
        List<GameObject> childs = element.getChilds();
        
        if (childs != null) {
            for (GameObject child : childs) {
                registerGameObjectForPlayer(child, playerDbID, sendPacket);
            }
        }
        
        return result;
    }
    
    /** @param parentId Can be -1 */
    private native static boolean registerGameObjectForPlayer(GameObject gameObject, int gameObjectId, int parentId, int playerDbID, boolean sendPacket);
    
    /**
     * Unregisters bottom-up, each child subtree before the object itself, and returns only the
     * object's own native result. The history maps are left untouched, so registering the object
     * again replays the same actions.
     */
    public static boolean unregisterGameObjectForPlayer(GameObject element, int playerDbID, boolean sendPacket) {
        List<GameObject> childs = element.getChilds();
        
        if (childs != null) {
            for (GameObject child : childs) {
                unregisterGameObjectForPlayer(child, playerDbID, sendPacket);
            }
        }
        
        return unregisterGameObjectForPlayer(element.getID(), playerDbID, sendPacket);
    }
    
    private native static boolean unregisterGameObjectForPlayer(int gameObjectId, int playerDbID, boolean sendPacket);
    
    /**
     * Uses the same bottom-up walk as unregisterGameObjectForPlayer, but with no player id and no
     * result.
     */
    public static void unregisterGameObjectForAllPlayers(GameObject element, boolean sendPacket) {
        List<GameObject> childs = element.getChilds();
        
        if (childs != null) {
            for (GameObject child : childs) {
                unregisterGameObjectForAllPlayers(child, sendPacket);
            }
        }
        
        unregisterGameObjectForAllPlayers(element.getID(), sendPacket);
    }
    
    private native static void unregisterGameObjectForAllPlayers(int gameObjectId, boolean sendPacket);
    
    public native static GameObject[] getAllGameObjectsOfPlayer(int playerDbID, boolean sendPacket);
    
    /**
     * Sends the parent-child link for newChild, then walks newChild's descendants top-down so each
     * keeps its own link. For A receiving B, which has child C, the native calls are (A, B) then
     * (B, C).
     */
    public static void updateHierarchy(GameObject parent, GameObject newChild) {
        updateHierarchy(parent, parent.getID(), newChild, newChild.getID());
        
        List<GameObject> childs = newChild.getChilds();
        
        if (childs != null) {
            for (GameObject child : childs) {
                updateHierarchy(newChild, child);
            }
        }
    }
    
    private native static void updateHierarchy(GameObject parent, int parentId, GameObject child, int childId);
    
    /**
     * Position, rotation and scale each travel with a flag saying whether they apply. Transform
     * updates are not recorded in either history, so registration does not replay them.
     */
    public native static void updateTransform(GameObject gameObject, int gameObjectId, Vector3f position, boolean hasPosition, Quaternion rotation, boolean hasRotation, Vector3f scale, boolean hasScale, boolean useLocal, float interval);
    
    public native static void updateAttachTarget(GameObject gameObject, int gameObjectId, int attachTargetType, long attachTargetId);
    
    public native static void updateObject(GameObject gameObject, int gameObjectId, boolean updateFlag);
    
    /**
     * The value arrives through the callback instead of as a return value. The rotation and scale
     * readers below work the same way.
     */
    public native static void readPosition(GameObject gameObject, int gameObjectId, int requestId, boolean isLocal, String path, Callback<Vector3f> callback);
    
    public native static void readRotation(GameObject gameObject, int gameObjectId, int requestId, boolean isLocal, String path, Callback<Quaternion> callback);
    
    public native static void readScale(GameObject gameObject, int gameObjectId, int requestId, boolean isLocal, String path, Callback<Vector3f> callback);
    
    public enum AttachTarget {
        None,
        Player,
        PlayerHead,
        PlayerLeftHand,
        PlayerRightHand,
        Npc,
        NpcHead,
        NpcLeftHand,
        NpcRightHand,
        Vehicle,
        Item,
        APIGameObject
    }
    
    //--------------------------------------------------------------------------
    //------------------------------------------------------------------ Prefab
    //--------------------------------------------------------------------------
    
    public enum PrefabUpdateType {
        // Engine
        Active,
        /**
         * Constants reach the native side as their ordinal, with Active as 0 and Layer as 1.
         * Inserting or reordering constants therefore shifts every later number the native side
         * receives.
         */
        Layer,
        LocalPosition,
        LocalRotation,
        LocalScale,
        
        // Components
        ComponentAddOrRemove,
        ComponentEnabled,
        
        // Components - Animator
        AnimatorParameterFloat,
        AnimatorParameterInt,
        AnimatorParameterBool,
        AnimatorTrigger,
        AnimatorResetTrigger,
        AnimatorPlaybackStart,
        AnimatorPlaybackStop,
        AnimatorPlayState,
        AnimatorRebind,
        
        // Components - Renderers
        MaterialParameterFloat,
        MaterialParameterVector2,
        MaterialParameterVector3,
        MaterialParameterVector4,
        MaterialParameterTexture,
        Material,
        ClearMaterialPropertyBlock,
        
        // Components - VisualEffects
        VFXPlay,
        VFXStop,
        VFXPlayRate,
        VFXReinit,
        VFXPaused,
        VFXParameterFloat,
        VFXParameterInt,
        VFXParameterBool,
        VFXParameterVector2,
        VFXParameterVector3,
        VFXParameterVector4,
        VFXParameterTexture,
        
        // Components - Rigidbody
        RigidbodyKinematic,
        RigidbodyMass
    }
    
    /** Removes the update history for the specified prefab object */
    public static synchronized void clearPrefabUpdateHistory(Prefab prefab) {
        // Only this id's prefab settings history is dropped. Component actions recorded for the
        // same object stay and are still replayed.
        prefabUpdateHistory.remove(prefab.getID());
    }
    
    /** @param prefab The prefab for which to update the property. */
    public static void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter) {
        // The overloads pack their value into up to four ints and fill unused slots with -1. Here
        // all four slots are -1.
        updatePrefab(prefab, type, path, parameter, -1, -1, -1, -1);
    }
    
    public static void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter, boolean boolValue) {
        // true becomes 1 and false becomes 0 in the first slot.
        updatePrefab(prefab, type, path, parameter, boolValue ? 1 : 0, -1, -1, -1);
    }
    
    public static void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter, float floatValue) {
        // Sent as the float's raw bit pattern, so 1.0f becomes 1065353216. The native side has to
        // read the int back as a float.
        updatePrefab(prefab, type, path, parameter, Float.floatToIntBits(floatValue), -1, -1, -1);
    }
    
    public static void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter, int intValue) {
        updatePrefab(prefab, type, path, parameter, intValue, -1, -1, -1);
    }
    
    public static void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter, Vector2f vector) {
        // A null vector is sent as Vector2f.ZERO instead of being rejected. The Vector3f, Vector4f
        // and Quaternion overloads do the same with their ZERO constants.
        if (vector == null) {
            vector = Vector2f.ZERO;
        }
        
        // x and y go as bit patterns in the first two slots; the last two stay -1.
        updatePrefab(prefab, type, path, parameter, Float.floatToIntBits(vector.x), Float.floatToIntBits(vector.y), -1, -1);
    }
    
    public static void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter, Vector3f vector) {
        if (vector == null) {
            vector = Vector3f.ZERO;
        }
        
        updatePrefab(prefab, type, path, parameter, Float.floatToIntBits(vector.x), Float.floatToIntBits(vector.y), Float.floatToIntBits(vector.z), -1);
    }
    
    public static void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter, Vector4f vector) {
        if (vector == null) {
            vector = Vector4f.ZERO;
        }
        
        // All four slots carry components, in x, y, z, w order. The quaternion overload below uses
        // the same order.
        updatePrefab(prefab, type, path, parameter, Float.floatToIntBits(vector.x), Float.floatToIntBits(vector.y), Float.floatToIntBits(vector.z), Float.floatToIntBits(vector.w));
    }
    
    public static void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter, Quaternion quaternion) {
        if (quaternion == null) {
            quaternion = Quaternion.ZERO;
        }
        
        updatePrefab(prefab, type, path, parameter, Float.floatToIntBits(quaternion.x), Float.floatToIntBits(quaternion.y), Float.floatToIntBits(quaternion.z), Float.floatToIntBits(quaternion.w));
    }
    
    /** @param prefab The prefab for which to update the property. */
    public static synchronized void updatePrefab(Prefab prefab, PrefabUpdateType type, String path, String parameter, int value1, int value2, int value3, int value4) {
        Map<PrefabKey, PrefabEntry> map = prefabUpdateHistory.get(prefab.getID());
        
        // The first update for a prefab creates its map. The true argument selects access order,
        // which the put below relies on.
        if (map == null) {
            prefabUpdateHistory.put(prefab.getID(), map = new LinkedHashMap<>(8, 0.75f, true));
        }
        
        // The key holds the prefab, type, path and parameter but no values, so a later call for
        // the same key overwrites the earlier values and only the latest are replayed. The map
        // keeps access order, so the latest call moves to the end and keys replay in call order.
        map.put(new PrefabKey(prefab.getID(), type, path, parameter), new PrefabEntry(value1, value2, value3, value4));
        
        // This method and registerGameObjectForPlayer share the class lock. A registration
        // therefore runs either wholly before or wholly after this update is recorded and sent.
        updatePrefab(prefab, prefab.getID(), type.ordinal(), path, parameter, value1, value2, value3, value4);
    }
    
    private native static void updatePrefab(GameObject prefab, int prefabId, int typeOrdinal, String path, String parameter, int value1, int value2, int value3, int value4);
    
    //--------------------------------------------------------------------------
    //----------------------------------------------------------------- Methods
    //--------------------------------------------------------------------------
    
    public synchronized static void addOrRemoveComponent(boolean add, GameObject gameObject, String path, String component, boolean enabled) {
        // Add and remove are separate key types, and the enabled flag is part of the key. Adding
        // with true and later with false therefore leaves two entries, and both are replayed.
        LinkedHashSet<ComponentKey> hashSet = componentUpdateHistory.get(gameObject.getID());
        
        if (hashSet == null) {
            componentUpdateHistory.put(gameObject.getID(), hashSet = new LinkedHashSet<>(8));
        }
        
        ComponentKey key = new ComponentKey(add ? ComponentKey.UpdateType.AddComponent : ComponentKey.UpdateType.RemoveComponent, gameObject.getID(), path, component, null, enabled, null);
        
        // LinkedHashSet.add keeps an existing equal element where it was, so removing first moves
        // the action to the end. After add, remove, add of one component, the order is remove then
        // add, and replay ends with the component added.
        hashSet.remove(key);
        hashSet.add(key);
        
        addOrRemoveComponent(add, gameObject, gameObject.getID(), path, component, enabled);
    }
    
    private native static void addOrRemoveComponent(boolean add, GameObject gameObject, int gameObjectId, String path, String component, boolean enabled);
    
    public synchronized static void setComponentEnabled(GameObject gameObject, String path, String component, boolean enabled) {
        // Enabling and disabling give unequal keys because the flag is part of the key. Enable,
        // disable, enable again leaves disable then enable, so replay ends enabled.
        LinkedHashSet<ComponentKey> hashSet = componentUpdateHistory.get(gameObject.getID());
        
        if (hashSet == null) {
            componentUpdateHistory.put(gameObject.getID(), hashSet = new LinkedHashSet<>(8));
        }
        
        ComponentKey key = new ComponentKey(ComponentKey.UpdateType.EnableDisableComponent, gameObject.getID(), path, component, null, enabled, null);
        
        hashSet.remove(key);
        hashSet.add(key);
        
        setComponentEnabled(gameObject, gameObject.getID(), path, component, enabled);
    }
    
    private native static void setComponentEnabled(GameObject gameObject, int gameObjectId, String path, String component, boolean enabled);
    
    /** @param parameters Supported parameters are primitive wrappers, vectors, quaternions, colors, texture/mesh/model assets, game objects and strings. */
    public synchronized static void invokeComponentMethod(GameObject gameObject, String path, String component, String method, boolean isProperty, Object... parameters) {
        // Serialized before anything is recorded, so an unsupported parameter throws before the
        // history or the native side is touched. The bytes are part of a method call's key, so
        // calls with different argument values are kept as separate entries; a property keeps
        // only its latest value.
        byte[] data = serializeParameters(parameters);
        
        LinkedHashSet<ComponentKey> hashSet = componentUpdateHistory.get(gameObject.getID());
        
        if (hashSet == null) {
            componentUpdateHistory.put(gameObject.getID(), hashSet = new LinkedHashSet<>(8));
        }
        
        ComponentKey key = new ComponentKey(ComponentKey.UpdateType.InvokeMethod, gameObject.getID(), path, component, method, isProperty, data);
        
        // For a property, the old key equals the new one despite different bytes, and add would
        // not replace it. The remove is what swaps in the new value.
        hashSet.remove(key);
        hashSet.add(key);
        
        // The native side receives the same byte array that is stored in the key, and replay
        // passes it again unchanged.
        invokeComponentMethod(gameObject, gameObject.getID(), path, component, method, isProperty, data);
    }
    
    public static byte[] serializeParameters(Object... parameters) {
        // No arguments, or a null varargs array, give null instead of an empty buffer. Two such
        // calls still compare equal through Arrays.equals.
        if ((parameters == null) || (parameters.length == 0)) {
            return null;
        }
        
        // Calculate the required byte capacity for the buffer.
        int requiredBytes = 4;
        
        // The layout is a 4-byte count, then per value a 1-byte tag and its payload. For (true,
        // 2.5f) the size is 4 + (1 + 1) + (1 + 4) = 11 bytes.
        for (Object o : parameters) {
            requiredBytes++;
            
            // Integer and Float reach the Number branch and take 4 bytes. The final else reserves
            // 4 for asset handles and GameObject ids, and also for unsupported values, which the
            // second pass rejects.
            if ((o instanceof Boolean) || (o instanceof Byte)) {
                requiredBytes += 1;
            } else if (o instanceof Short) {
                requiredBytes += 2;
            } else if ((o instanceof Long) || (o instanceof Double)) {
                requiredBytes += 8;
            } else if (o instanceof Number) {
                requiredBytes += 4;
            } else if ((o instanceof Vector2f) || (o instanceof Vector2i)) {
                requiredBytes += 8;
            } else if ((o instanceof Vector3f) || (o instanceof Vector3i)) {
                requiredBytes += 12;
            } else if ((o instanceof Vector4f) || (o instanceof Quaternion) || (o instanceof ColorRGBA)) {
                requiredBytes += 16;
            } else if (o instanceof String s) {
                // A string reserves a 2-byte prefix plus 2 bytes per char. Writing past the
                // reserved capacity would make the ByteBuffer throw BufferOverflowException.
                requiredBytes += 2 + s.length() * 2;
            } else {
                requiredBytes += 4;
            }
        }
        
        // Serialize the parameters.
        ByteBuffer bb = ByteBuffer.allocate(requiredBytes);
        // Little-endian order applies to every multi-byte value below, including the count, so a
        // count of 3 is written as 03 00 00 00.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(parameters.length);
        
        for (Object o : parameters) {
            // Tags 1 to 17 tell the native side how to read the payload that follows. Changing a
            // tag number changes the format the native side must decode.
            if (o instanceof Boolean) {
                bb.put((byte) 1);
                bb.put((byte) (((boolean) o) ? 1 : 0));
            } else if (o instanceof Byte) {
                bb.put((byte) 2);
                bb.put((byte) o);
            } else if (o instanceof Short) {
                bb.put((byte) 3);
                bb.putShort((short) o);
            } else if (o instanceof Integer) {
                bb.put((byte) 4);
                bb.putInt((int) o);
            } else if (o instanceof Float) {
                bb.put((byte) 5);
                bb.putFloat((float) o);
            } else if (o instanceof Long) {
                bb.put((byte) 6);
                bb.putLong((long) o);
            } else if (o instanceof Double) {
                bb.put((byte) 7);
                bb.putDouble((double) o);
            } else if (o instanceof Vector2f) {
                bb.put((byte) 8);
                InternalUtils.ByteBufferUtils.putVector2f(bb, (Vector2f) o);
            } else if (o instanceof Vector3f) {
                bb.put((byte) 9);
                InternalUtils.ByteBufferUtils.putVector3f(bb, (Vector3f) o);
            } else if (o instanceof Vector4f) {
                bb.put((byte) 10);
                InternalUtils.ByteBufferUtils.putVector4f(bb, (Vector4f) o);
            } else if (o instanceof Quaternion) {
                bb.put((byte) 11);
                InternalUtils.ByteBufferUtils.putQuaternion(bb, (Quaternion) o);
            } else if (o instanceof ColorRGBA) {
                bb.put((byte) 12);
                InternalUtils.ByteBufferUtils.putColorRGBA(bb, (ColorRGBA) o);
            } else if (o instanceof TextureAsset) {
                // Assets are sent as their handle and game objects as their id, each as a 4-byte
                // int, not as the object itself.
                bb.put((byte) 13);
                bb.putInt(((Asset) o).getHandle());
            } else if (o instanceof MeshAsset) {
                bb.put((byte) 14);
                bb.putInt(((Asset) o).getHandle());
            } else if (o instanceof ModelAsset) {
                bb.put((byte) 15);
                bb.putInt(((Asset) o).getHandle());
            } else if (o instanceof GameObject) {
                bb.put((byte) 16);
                bb.putInt(((GameObject) o).getID());
            } else if (o instanceof String s) {
                bb.put((byte) 17);
                InternalUtils.ByteBufferUtils.putString(bb, s);
            } else {
                // This is also reached for null, since null matches no instanceof; the message
                // then reads null (null).
                throw new PluginException("Unsupported parameter type: " + o + " (" + ((o == null) ? null : o.getClass()) + ")");
            }
        }
        
        // The whole backing array, of length requiredBytes, is returned.
        return bb.array();
    }
    
    private native static void invokeComponentMethod(GameObject gameObject, int gameObjectId, String path, String component, String method, boolean isProperty, byte[] parameters);
    
    //--------------------------------------------------------------------------
    //---------------------------------------------------------------- Handling
    //--------------------------------------------------------------------------
    
    private static void initialize() {
        // Both histories are emptied, so objects registered afterwards replay nothing recorded
        // earlier.
        System.out.println("Initialize plugin game object manager");
        
        prefabUpdateHistory.clear();
        componentUpdateHistory.clear();
    }
    
    //<editor-fold defaultstate="collapsed" desc="Helper">
    //------------------------------------------------------------------------------------------------------------------------
    private static class PrefabKey implements Comparable<PrefabKey> {
        
        /**
         * Identifies one prefab setting by prefab id, update type, path and parameter, without the
         * values, so equal keys replace each other in the history map. Path and parameter may be
         * null for equals and hashCode, since Objects.equals and Objects.hashCode accept it.
         */
        int prefab;
        PrefabUpdateType type;
        String path;
        String parameter;
        
        public PrefabKey(int prefab, PrefabUpdateType type, String path, String parameter) {
            this.prefab = prefab;
            this.type = type;
            this.path = path;
            this.parameter = parameter;
        }
        
        @Override
        public int compareTo(PrefabKey key) {
            if (prefab != key.prefab) {
                return Integer.compare(prefab, key.prefab);
            }
            
            if (type.ordinal() != key.type.ordinal()) {
                return Integer.compare(type.ordinal(), key.type.ordinal());
            }
            
            if (!Objects.equals(path, key.path)) {
                return Objects.compare(path, key.path, String.CASE_INSENSITIVE_ORDER);
            }
            
            return Objects.compare(parameter, key.parameter, String.CASE_INSENSITIVE_ORDER);
        }
        
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PrefabKey key)) {
                return false;
            }
            
            return ((prefab == key.prefab) && (type == key.type) && Objects.equals(path, key.path) && Objects.equals(parameter, key.parameter));
        }
        
        @Override
        public int hashCode() {
            // Uses the same four fields as equals, because a hash-based map needs equal keys to
            // hash equal. Objects.hashCode on the int boxes it, giving the int's own value.
            int hash = 7;
            hash = 53 * hash + Objects.hashCode(prefab);
            hash = 53 * hash + Objects.hashCode(type);
            hash = 53 * hash + Objects.hashCode(path);
            hash = 53 * hash + Objects.hashCode(parameter);
            return hash;
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------------
    private static class PrefabEntry {
        
        /**
         * Raw ints exactly as passed to the native call: float bit patterns, 1 or 0 for booleans,
         * and -1 in unused slots.
         */
        int value1;
        int value2;
        int value3;
        int value4;
        
        public PrefabEntry(int value1, int value2, int value3, int value4) {
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------------
    private static class ComponentKey implements Comparable<ComponentKey> {
        
        //--------------------------------------------------------------------------
        //-------------------------------------------------- Types & Constants
        //--------------------------------------------------------------------------
        
        public enum UpdateType {
            /**
             * These ordinals are only used within Java to pick the native method on replay and to
             * order keys. Unlike PrefabUpdateType, they are never sent to the native side.
             */
            AddComponent,
            RemoveComponent,
            EnableDisableComponent,
            InvokeMethod
        }
        
        //--------------------------------------------------------------------------
        //--------------------------------------------------- Class Members
        //--------------------------------------------------------------------------
        
        UpdateType type;
        int gameObject;
        String path;
        String component;
        String method;
        /**
         * For add, remove and enable entries this field holds the enabled flag instead, and method
         * and parameters are null.
         */
        boolean isProperty;
        /**
         * Holds the serialized arguments from serializeParameters, or null when there were none.
         * equals and hashCode ignore it when isProperty is true.
         */
        byte[] parameters;
        
        //--------------------------------------------------------------------------
        //--------------------------------------------------------- Constructor
        //--------------------------------------------------------------------------
        
        public ComponentKey(UpdateType updateType, int gameObject, String path, String component, String method, boolean isProperty, byte[] parameters) {
            this.type = updateType;
            this.gameObject = gameObject;
            this.path = path;
            this.component = component;
            this.method = method;
            this.isProperty = isProperty;
            this.parameters = parameters;
        }
        
        //--------------------------------------------------------------------------
        //---------------------------------------- Comparable, Equals, Hash
        //--------------------------------------------------------------------------
        
        @Override
        public int compareTo(ComponentKey key) {
            if (type != key.type) {
                return Integer.compare(type.ordinal(), key.type.ordinal());
            }
            
            if (gameObject != key.gameObject) {
                return Integer.compare(gameObject, key.gameObject);
            }
            
            if (!Objects.equals(path, key.path)) {
                return Objects.compare(path, key.path, String.CASE_INSENSITIVE_ORDER);
            }
            
            if (!Objects.equals(component, key.component)) {
                return Objects.compare(component, key.component, String.CASE_INSENSITIVE_ORDER);
            }
            
            if (!Objects.equals(method, key.method)) {
                return Objects.compare(method, key.method, String.CASE_INSENSITIVE_ORDER);
            }
            
            if (isProperty != key.isProperty) {
                return Boolean.compare(isProperty, key.isProperty);
            }
            
            // As in equals, a property's bytes do not affect the result.
            return isProperty ? 0 : Arrays.compare(parameters, key.parameters);
        }
        
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ComponentKey key)) {
                return false;
            }
            
            // The byte[] is compared by content, so two calls with the same arguments are equal
            // even though each call serializes a new array. A property's value is left out.
            return ((type == key.type) && (gameObject == key.gameObject) && Objects.equals(path, key.path) && Objects.equals(component, key.component) && Objects.equals(method, key.method) && (isProperty == key.isProperty) && (isProperty || Arrays.equals(parameters, key.parameters)));
        }
        
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 17 * hash + gameObject;
            hash = 17 * hash + Objects.hashCode(type);
            hash = 17 * hash + Objects.hashCode(path);
            hash = 17 * hash + Objects.hashCode(component);
            hash = 17 * hash + Objects.hashCode(method);
            hash = 17 * hash + (isProperty ? 1 : 0);
            // Leaving out the bytes for a property matches equals. Two settings of one property
            // then hash alike, so the remove in invokeComponentMethod finds the old entry.
            hash = 17 * hash + (isProperty ? 0 : Arrays.hashCode(parameters));
            return hash;
        }
    }
    //------------------------------------------------------------------------------------------------------------------------
    
    //</editor-fold>
}
