/*
 * Checks how the runtime's game object, prefab, UI, visuals and asset managers report changes, by
 * comparing the lines the game host records for each native call. Most tests clear the log with
 * GameHost.log(), make some calls, and compare what was sent with lines built by l. Calls on an
 * element are also recorded and replayed when the element is later registered for a player, each
 * repeated action once with its latest values. Parents are registered before their children and
 * unregistered after them.
 */
package net.zenvano.unity.runtime;

import static net.zenvano.unity.runtime.PluginGameObjectManager.*;
import static net.zenvano.unity.runtime.PluginGameObjectManager.PrefabUpdateType.*;
import static net.zenvano.unity.runtime.PluginUIManager.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gamehost.GameHost;
import net.risingworld.api.assets.*;
import net.risingworld.api.callbacks.Callback;
import net.risingworld.api.objects.visuals.PostProcessing;
import net.risingworld.api.ui.*;
import net.risingworld.api.ui.style.Style;
import net.risingworld.api.utils.*;
import net.risingworld.api.worldelements.GameObject;
import net.risingworld.api.worldelements.Prefab;
import net.zenvano.unity.runtime.exceptions.PluginException;

class WorldElementsTest {

    @BeforeAll
    static void start() throws Exception {
        GameHost.start();
    }

    /**
     * Builds an expected host line: "host: " followed by every part, each passed through
     * String.valueOf and joined by spaces, so null shows as "null"; l("getAsset", 3) gives "host:
     * getAsset 3".
     */
    private static String l(Object... parts) {
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(" ", "host: ", ""));
    }

    /**
     * Hex of an int in little-endian byte order, as the serializer writes ints; le(258) gives
     * "02010000".
     */
    private static String le(int i) {
        return String.format("%02x%02x%02x%02x", i & 255, i >> 8 & 255, i >> 16 & 255, i >>> 24);
    }

    @Test
    void gameObjectTreeForPlayer() {
        Prefab r = new Prefab();
        GameObject c = new GameObject(), g = new GameObject();
        int R = r.getID(), C = c.getID(), G = g.getID();
        r.addChild(c);
        c.addChild(g);
        // Setting the attach target sends it at once, but the log is cleared before the check, so
        // here it shows up only in the replay.
        r.setAttachTarget(2, 7);
        invokeComponentMethod(r, "a", "Light", "range", true, 2f);
        setComponentEnabled(c, "b", "Light", false);
        addOrRemoveComponent(false, c, "b", "Box", true);
        setComponentEnabled(c, "b", "Light", false);
        updatePrefab(r, Active, "a", null, true);
        GameHost.log();
        assertTrue(registerGameObjectForPlayer(r, 9, true));
        // Registration walks the tree root first, and each element names its parent (-1 for the
        // root). R replays its component call and its prefab update, then its attach target, even
        // though the attach target was set first. C's two setComponentEnabled calls collapse into
        // one, sent after the component add. The float 2f serializes as count 01000000, tag 05 and
        // bytes 00000040.
        assertEquals(List.of(l("registerGameObjectForPlayer", R, -1, 9, true),
                l("invokeComponentMethod", R, "a", "Light", "range", true, "010000000500000040"),
                l("updatePrefab", R, 0, "a", null, 1, -1, -1, -1), l("updateAttachTarget", R, 2, 7),
                l("registerGameObjectForPlayer", C, R, 9, true), l("addOrRemoveComponent", false, C, "b", "Box", true),
                l("setComponentEnabled", C, "b", "Light", false), l("registerGameObjectForPlayer", G, C, 9, true)), GameHost.log());
        // Unregistering goes the other way, grandchild first. updateHierarchy(r, c) sends R to C
        // and then C to G.
        assertTrue(unregisterGameObjectForPlayer(r, 9, false));
        unregisterGameObjectForAllPlayers(r, true);
        updateHierarchy(r, c);
        assertEquals(List.of(l("unregisterGameObjectForPlayer", G, 9, false), l("unregisterGameObjectForPlayer", C, 9, false),
                l("unregisterGameObjectForPlayer", R, 9, false), l("unregisterGameObjectForAllPlayers", G, true),
                l("unregisterGameObjectForAllPlayers", C, true), l("unregisterGameObjectForAllPlayers", R, true),
                l("updateHierarchy", R, C), l("updateHierarchy", C, G)), GameHost.log());
        // From here on, each call sends exactly one host line, even with null arguments: seven
        // calls give seven lines.
        assertEquals(0, getAllGameObjectsOfPlayer(9, true).length);
        updateTransform(g, G, null, false, null, true, null, false, true, 1);
        updateAttachTarget(g, G, 1, 5);
        updateObject(g, G, true);
        readPosition(g, G, 1, true, "p", null);
        readRotation(g, G, 2, false, "p", null);
        readScale(g, G, 3, true, "p", (Callback<Vector3f>) scale -> {});
        assertEquals(7, GameHost.log().size());
    }

    @Test
    void prefabUpdates() {
        Prefab p = new Prefab(), q = new Prefab();
        int P = p.getID();
        // Each update sends its type code, then up to four ints padded with -1. Booleans go as 0
        // or 1, ints as they are, and floats as their IEEE bits (1f is 1065353216). Vectors and
        // quaternions go component by component in x, y, z, w order, and a null Vector3f goes as
        // zeros.
        updatePrefab(p, Active, "x", "a");
        updatePrefab(p, AnimatorParameterBool, "x", "b", false);
        updatePrefab(p, AnimatorParameterFloat, "x", "f", 1f);
        updatePrefab(p, AnimatorParameterInt, "x", "i", 5);
        updatePrefab(p, MaterialParameterVector2, "x", "v", new Vector2f(1, 2));
        updatePrefab(p, LocalScale, "x", "s", (Vector3f) null);
        updatePrefab(p, MaterialParameterVector4, "x", "v", new Vector4f(1, 2, 3, 4));
        updatePrefab(p, LocalRotation, "x", "r", new Quaternion(4, 3, 2, 1));
        List<String> sent = List.of(l("updatePrefab", P, 0, "x", "a", -1, -1, -1, -1), l("updatePrefab", P, 9, "x", "b", 0, -1, -1, -1),
                l("updatePrefab", P, 7, "x", "f", 1065353216, -1, -1, -1), l("updatePrefab", P, 8, "x", "i", 5, -1, -1, -1),
                l("updatePrefab", P, 17, "x", "v", 1065353216, 1073741824, -1, -1), l("updatePrefab", P, 4, "x", "s", 0, 0, 0, -1),
                l("updatePrefab", P, 19, "x", "v", 1065353216, 1073741824, 1077936128, 1082130432),
                l("updatePrefab", P, 3, "x", "r", 1082130432, 1077936128, 1073741824, 1065353216));
        assertEquals(sent, GameHost.log());
        // A second Active update on p replaces the first in its history, so it moves to the end of
        // the replay, now carrying 1 2 3 4.
        updatePrefab(p, Active, "x", "a", 1, 2, 3, 4);
        updatePrefab(q, Active, "x", "a", true);
        // Once q's history is cleared, its registration sends the register line alone.
        clearPrefabUpdateHistory(q);
        GameHost.log();
        registerGameObjectForPlayer(q, 1, true);
        assertEquals(1, GameHost.log().size());
        registerGameObjectForPlayer(p, 1, true);
        // Replayed in call order, the repeated action last with its latest values.
        List<String> replay = new ArrayList<>(sent.subList(1, 8));
        replay.add(0, l("registerGameObjectForPlayer", P, -1, 1, true));
        replay.add(l("updatePrefab", P, 0, "x", "a", 1, 2, 3, 4));
        assertEquals(replay, GameHost.log());
    }

    @Test
    void componentsAreSentAndRecorded() {
        GameObject g = new GameObject();
        int G = g.getID();
        // Parameters serialize as an int count followed by tagged values, so 1f gives 01000000,
        // 05, 0000803f. A call with no parameters sends null.
        addOrRemoveComponent(true, g, "p", "Box", true);
        setComponentEnabled(g, "p", "Box", false);
        invokeComponentMethod(g, "p", "Box", "Reset", false);
        invokeComponentMethod(g, "p", "Box", "size", true, 1f);
        invokeComponentMethod(g, "p", "Box", "size", true, 2f);
        List<String> sent = List.of(l("addOrRemoveComponent", true, G, "p", "Box", true),
                l("setComponentEnabled", G, "p", "Box", false), l("invokeComponentMethod", G, "p", "Box", "Reset", false, null),
                l("invokeComponentMethod", G, "p", "Box", "size", true, "01000000050000803f"),
                l("invokeComponentMethod", G, "p", "Box", "size", true, "010000000500000040"));
        assertEquals(sent, GameHost.log());
        // The register line is at index 0 of the log, and the replay follows it.
        registerGameObjectForPlayer(g, 1, false);
        // A property is replayed once, with its latest value.
        assertEquals(List.of(sent.get(0), sent.get(1), sent.get(2), sent.get(4)), GameHost.log().subList(1, 5));
    }

    @Test
    void serializeParametersLayout() {
        Asset t = new TextureAsset(Asset.Source.File, "t", "png", "c"), m = new MeshAsset(Asset.Source.File, "m", "obj", "c"),
                o = new ModelAsset(Asset.Source.File, "o", "fbx", "c");
        GameObject g = new GameObject();
        String v = "0000803f000000400000404000008040";
        // The layout is a little-endian int count (17 is 11000000), then for each value a one-byte
        // tag from 01 to 11 and its little-endian bytes. Byte -2 is fe, short 258 is 0201, and
        // long and double take eight bytes each. Vectors, quaternions and colours go as their
        // floats in order, assets by handle and game objects by ID. A string goes as a 16-bit char
        // count followed by UTF-16LE chars, so "hж" is 0200 6800 3604.
        assertEquals("11000000" + "0101" + "02fe" + "030201" + "0403000000" + "050000803f" + "060500000000000000"
                + "07000000000000e03f" + "08" + v.substring(0, 16) + "09" + v.substring(0, 24) + "0a" + v + "0b" + v + "0c" + v
                + "0d" + le(t.getHandle()) + "0e" + le(m.getHandle()) + "0f" + le(o.getHandle()) + "10" + le(g.getID())
                + "11" + "0200" + "6800" + "3604",
                HexFormat.of().formatHex(serializeParameters(true, (byte) -2, (short) 258, 3, 1f, 5L, 0.5,
                        new Vector2f(1, 2), new Vector3f(1, 2, 3), new Vector4f(1, 2, 3, 4), new Quaternion(1, 2, 3, 4),
                        new ColorRGBA(1, 2, 3, 4), t, m, o, g, "h\u0436")));
        // No parameters gives null, not an empty count.
        assertNull(serializeParameters());
        GameHost.log();
        // A null parameter or an unsupported type throws PluginException. The failed call is
        // neither sent nor recorded, as the lone register line shows.
        assertThrows(PluginException.class, () -> invokeComponentMethod(g, "p", "Box", "Set", true, 1, null));
        assertThrows(PluginException.class, () -> serializeParameters(new Object()));
        registerGameObjectForPlayer(g, 1, false);
        assertEquals(List.of(l("registerGameObjectForPlayer", g.getID(), -1, 1, false)), GameHost.log());
    }

    @Test
    void uiElementTreeForPlayer() {
        UIElement r = new UIElement(), c = new UILabel(), g = new UIElement();
        int R = r.getID(), C = c.getID(), G = g.getID();
        r.addChild(c);
        c.addChild(g);
        GameHost.log();
        // UI registration keeps the same order as game objects and sends the target as a code
        // (Menu is 1) after the parent ID.
        assertTrue(registerUIElementForPlayer(r, UITarget.Menu, 4, false));
        assertTrue(unregisterUIElementForPlayer(r, 4, true));
        unregisterUIElementForAllPlayers(r, false);
        updateHierarchy(r, c);
        assertEquals(List.of(l("registerUIElementForPlayer", R, -1, 1, 4, false), l("registerUIElementForPlayer", C, R, 1, 4, false),
                l("registerUIElementForPlayer", G, C, 1, 4, false), l("unregisterUIElementForPlayer", G, 4, true),
                l("unregisterUIElementForPlayer", C, 4, true), l("unregisterUIElementForPlayer", R, 4, true),
                l("unregisterUIElementForAllPlayers", G, false), l("unregisterUIElementForAllPlayers", C, false),
                l("unregisterUIElementForAllPlayers", R, false), l("updateHierarchy", R, C), l("updateHierarchy", C, G)), GameHost.log());
        // Again each call sends one host line, null elements included: eleven calls give eleven
        // lines.
        assertEquals(0, getAllUIElementsOfPlayer(4, true).length);
        updateUIElementClickable(r, R, true);
        updateUIElementPickable(r, R, false);
        updateUIElementStyle(r, R, null, new Style());
        updateUIElementStyleSheets(r, R);
        updateUILabel(null, C);
        updateUIPainter2D(null, G);
        updateUIMesh(null, G);
        updateUIScrollView(null, G);
        updateUITextField(null, G, true);
        getUITextFieldText(4, null, G, null);
        assertEquals(11, GameHost.log().size());
    }

    @Test
    void postProcessingProfile() {
        GameHost.log();
        PluginVisualsManager.updatePostProcessingProfile(new PostProcessing(), 3, 1, true);
        // Only the three scalar arguments appear in the line, not the profile's fields.
        assertEquals(List.of(l("updatePostProcessingProfile", 3, 1, true)), GameHost.log());
    }

    @Test
    void assets() {
        GameHost.log();
        // Constructing an asset registers it at once. The line carries source code 1 for Plugin
        // and type code 2 for Model, then the path, extension and checksum.
        Asset a = new ModelAsset(Asset.Source.Plugin, "m/a", "fbx", "ff");
        int h = a.getHandle();
        assertEquals(List.of(l("registerAsset", 1, 2, "m/a", "fbx", "ff")), GameHost.log());
        // Lookup by handle returns the same instance and sends a getAsset line.
        assertSame(a, PluginAssetManager.getAsset(h));
        // The first dispose returns true and the second returns false, but both send disposeAsset.
        // A null asset returns false and sends nothing.
        assertTrue(PluginAssetManager.disposeAsset(a));
        assertFalse(PluginAssetManager.disposeAsset(a));
        assertFalse(PluginAssetManager.disposeAsset(null));
        assertEquals(List.of(l("getAsset", h), l("disposeAsset", h), l("disposeAsset", h)), GameHost.log());
    }
}
