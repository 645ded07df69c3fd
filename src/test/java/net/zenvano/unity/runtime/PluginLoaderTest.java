/*
 * Builds real plugins at test time in three layouts, then loads them through GameHost or
 * PluginLoader and checks the outcome. Each plugin's Main is compiled with the system Java
 * compiler, and jar plugins are packed with the jar tool; lifecycle methods append to the system
 * property "log", which log() reads and removes. A jar plugin carries a lib folder, a class plugin
 * is compiled straight into its folder beside classinfo.txt, and a project plugin is a
 * projectinfo.txt pointing at sources, assets and library jars elsewhere. clean() resets
 * PluginManager and empties the plugins folder around every test.
 */
package net.zenvano.unity.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gamehost.GameHost;
import net.risingworld.api.Plugin;
import net.zenvano.unity.runtime.utils.InternalUtils;

class PluginLoaderTest {

    static final Path PLUGINS = Path.of(InternalUtils.PLUGINS_FOLDER);
    /**
     * CP lets generated code compile against the API, API is the base class name, and LIBS calls
     * two library jars so load entries end with ":la:lb".
     */
    static final String CP = System.getProperty("java.class.path"), API = "net.risingworld.api.Plugin", LIBS = "la.L.v() + lb.L.v()";

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        GameHost.start();
    }

    @BeforeEach
    @AfterEach
    void clean() throws IOException {
        // Resetting first removes any loaded plugin before its files are deleted.
        PluginManager.reset();
        try (Stream<Path> s = Files.walk(PLUGINS)) {
            // Reverse order puts children before their parents so folders are empty when deleted;
            // the plugins folder itself is kept.
            s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(PLUGINS)).forEach(p -> p.toFile().delete());
        }
        System.clearProperty("log");
    }

    static String log() {
        // Removing the property both reads and clears it; null means no plugin logged anything.
        return (String) System.getProperties().remove("log");
    }

    /**
     * %1$s is the package, %2$s the base class, and %3$s an expression appended to the load entry,
     * so src("pc", API, "\"\"") logs "load:pc ".
     */
    static String src(String pkg, String base, String expr) {
        return """
            package %1$s;
            public class Main extends %2$s {
                static void log(String s) { System.setProperty("log", System.getProperty("log", "") + s + " "); }
                public void onLoad() { log("load:%1$s" + %3$s); }
                public void onEnable() { log("enable:%1$s"); }
                public void onDisable() { log("disable:%1$s"); }
            }""".formatted(pkg, base, expr);
    }

    Path javac(Path out, String cp, String release, String src) throws IOException {
        // javac requires a public class to sit in a file of the same name, so the class name is
        // taken from the source.
        Matcher m = Pattern.compile("class (\\w+)").matcher(src);
        m.find();
        Path f = Files.writeString(Files.createTempDirectory(tmp, "s").resolve(m.group(1) + ".java"), src);
        // Each source gets its own temp folder, --release picks the class file version, and a
        // non-zero exit fails the test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", release, "-cp", cp, "-d", out.toString(), f.toString()));
        return out;
    }

    static Path jar(Path dir, Path jar) {
        assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.toString(), "-C", dir.toString(), "."));
        return jar;
    }

    Path lib(String pkg) throws IOException {
        // lib("la") yields la.jar, whose L.v() returns ":la".
        return jar(javac(tmp.resolve(pkg), CP, "20", "package %1$s; public class L { public static String v() { return \":%1$s\"; } }".formatted(pkg)), tmp.resolve(pkg + ".jar"));
    }

    static void resources(Path dir, String pkg, int order) throws IOException {
        Files.createDirectories(dir.resolve("resources"));
        Files.writeString(dir.resolve("resources/data.txt"), "data");
        // Writes every definition key that the queries test reads, with the load order filled in.
        Files.writeString(dir.resolve("resources/plugin.yml"), "name: %1$s\nmain: %1$s.Main\nauthor: author\nteam: team\nversion: version\ndescription: description\nloadorder: %2$d\nlicense: license\nwebsite: website\ncontact: contact\ngit: git\n".formatted(pkg, order));
    }

    void jarPlugin(String pkg, int order) throws IOException {
        // Produces Plugins/pkg/lib/lj.jar and Plugins/pkg/pkg.jar; Main is compiled against the
        // library with ':' as the class path separator, so its load entry ends with ":lj".
        Path lib = lib("lj"), dir = Files.createDirectories(PLUGINS.resolve(pkg + "/lib"));
        Files.copy(lib, dir.resolve("lj.jar"));
        Path classes = javac(tmp.resolve(pkg), CP + ":" + lib, "20", src(pkg, API, "lj.L.v()"));
        resources(classes, pkg, order);
        jar(classes, dir.resolveSibling(pkg + ".jar"));
    }

    void classPlugin(String pkg, int order, String expr) throws IOException {
        // Classes go straight into Plugins/pkg, next to the classinfo.txt written below.
        Path dir = javac(PLUGINS.resolve(pkg), CP, "20", src(pkg, API, expr));
        resources(dir, pkg, order);
        Files.writeString(dir.resolve("classinfo.txt"), "name: " + pkg);
    }

    void projectPlugin(String pkg, int order, String expr) throws IOException {
        Path proj = tmp.resolve("proj"), assets = Files.createDirectories(tmp.resolve("assets/models"));
        Files.writeString(assets.resolve("m.txt"), "m");
        resources(proj, pkg, 0);
        Files.writeString(proj.resolve("Main.java"), src(pkg, API, expr));
        // Sources and resources stay in tmp/proj; projectinfo.txt names them, the assets parent
        // folder, the two library jars separated by ';' and the load order, while plugin.yml gets
        // order 0.
        Files.writeString(Files.createDirectories(PLUGINS.resolve(pkg)).resolve("projectinfo.txt"),
                "name: %s\npath: %s\nassets: %s\nlibs: %s;%s\nloadorder: %d\n".formatted(pkg, proj, assets.getParent(), lib("la"), lib("lb"), order));
    }

    static JavaPlugin only() {
        assertEquals(1, PluginManager.getPluginCount());
        return PluginManager.getAllPlugins().iterator().next();
    }

    static int id(Plugin plugin) throws Exception {
        // Reads the private id that the loader sets on the Plugin, so it can be compared with
        // JavaPlugin.id.
        Field f = Plugin.class.getDeclaredField("id");
        f.setAccessible(true);
        return f.getInt(plugin);
    }

    @Test
    void jarPluginWithLib() throws Exception {
        jarPlugin("pj", 5);
        assertEquals(1, GameHost.loadPlugins());
        assertEquals("load:pj:lj enable:pj ", log());
        JavaPlugin p = only();
        assertEquals(p.id, id(p.plugin));
        assertEquals("* Plugin: pj\n* Version: version\n* Load Order: 5\n* Author: author\n* Team: team\n* Description: description\n"
                + "* License: license\n* Website: website\n* Contact: contact\n* GIT: git", PluginManager.getDefinition(p.id, "all"));
    }

    @Test
    void classFolderPlugin() throws Exception {
        classPlugin("pc", 0, "\"\"");
        assertEquals(1, GameHost.loadPlugins());
        assertEquals("load:pc enable:pc ", log());
    }

    @Test
    void sourceProjectPlugin() throws Exception {
        projectPlugin("pp", 0, LIBS);
        assertEquals(1, GameHost.loadPlugins());
        assertEquals("load:pp:la:lb enable:pp ", log());
        // Loading a project compiles Main and copies its libs, resources and assets into
        // Plugins/pp.
        for (String f : "pp/Main.class lib/la.jar lib/lb.jar resources/plugin.yml resources/data.txt models/m.txt".split(" ")) {
            assertTrue(Files.exists(PLUGINS.resolve("pp/" + f)), f);
        }
    }

    @Test
    void loadOrder() throws Exception {
        classPlugin("pc", 7, "\"\"");
        jarPlugin("pj", -2);
        projectPlugin("pp", 3, LIBS);
        assertEquals(3, GameHost.loadPlugins());
        // Plugins load by ascending order value, -2, 3 then 7, and every load happens before any
        // enable.
        assertTrue(log().startsWith("load:pj:lj load:pp:la:lb load:pc enable:"));
    }

    @Test
    void reload() throws Exception {
        jarPlugin("pj", 0);
        GameHost.loadPlugins();
        int old = only().id;
        log();
        GameHost.log();
        assertTrue(PluginLoader.reloadPlugins());
        // Reload disables the old instance before loading a new one, which receives a fresh id.
        assertEquals("disable:pj load:pj:lj enable:pj ", log());
        JavaPlugin p = only();
        assertNotEquals(old, p.id);
        assertEquals(p.id, id(p.plugin));
        // Reload also asks the host to replay connect and spawn events.
        assertTrue(GameHost.log().contains("host: invokeFakeConnectAndSpawnEvents"));
    }

    @Test
    void queries() throws Exception {
        // The expression runs inside onLoad, where the context resolves to the plugin being
        // loaded.
        classPlugin("pc", 0, "net.zenvano.unity.runtime.PluginManager.getPluginIDFromContext() + net.zenvano.unity.runtime.PluginManager.getPluginFromContext().name");
        GameHost.loadPlugins();
        JavaPlugin p = only();
        assertEquals("load:pc" + p.id + "pc enable:pc ", log());
        assertSame(p, PluginManager.getPlugin(p.id));
        assertSame(p.plugin, PluginManager.getPluginByName("pc"));
        assertEquals(PLUGINS.resolve("pc").toString(), PluginManager.getPluginPath(p.id));
        for (String kv : "name:pc main:pc.Main author:author team:team version:version description:description license:license website:website contact:contact git:git nope:N/A".split(" ")) {
            // Each key maps to the value written in plugin.yml, and an unknown key gives "N/A".
            assertEquals(kv.split(":")[1], PluginManager.getDefinition(p.id, kv.split(":")[0]));
        }
        // Outside plugin code there is no context, so the calls give -1 and null.
        assertEquals(-1, PluginManager.getPluginIDFromContext());
        assertNull(PluginManager.getPluginFromContext());
    }

    @Test
    void resources() throws Exception {
        jarPlugin("pj", 0);
        classPlugin("pc", 0, "\"\"");
        assertEquals(2, GameHost.loadPlugins());
        for (JavaPlugin p : PluginManager.getAllPlugins()) {
            // Jar and folder plugins serve the same resource path from their root; a missing path
            // gives null from all three calls.
            assertEquals("data", new String(PluginManager.getResourceAsStream(p.id, "/resources/data.txt").readAllBytes()));
            assertEquals("data", new String(PluginManager.getResource(p.id, "/resources/data.txt")));
            assertEquals("8d777f385d3dfec8815d20f7496026dc", PluginManager.getResourceMd5(p.id, "/resources/data.txt"));
            assertNull(PluginManager.getResourceAsStream(p.id, "/nope"));
            assertNull(PluginManager.getResource(p.id, "/nope"));
            assertNull(PluginManager.getResourceMd5(p.id, "/nope"));
        }
    }

    /** Loads the plugins; returns what they printed to System.err. */
    static String loadPluginsErr(int loaded) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            // Calls PluginLoader directly so the loaded count can be checked while stderr is
            // captured.
            assertEquals(loaded, PluginLoader.loadPlugins(false));
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    void fails(String message) throws IOException {
        assertTrue(loadPluginsErr(0).contains(message), message);
        clean();
    }

    @Test
    void errorPaths() throws Exception {
        classPlugin("pc", 0, "\"\"");
        Path yml = PLUGINS.resolve("pc/resources/plugin.yml");
        // Without author the plugin is not loaded and logs nothing, and no error text is checked.
        Files.writeString(yml, Files.readString(yml).replace("author: author\n", ""));
        assertEquals(0, GameHost.loadPlugins());
        assertNull(log());
        clean();
        classPlugin("pc", 0, "\"\"");
        // Recompiling with release 17 overwrites Main.class with an older class file version.
        javac(PLUGINS.resolve("pc"), CP, "17", src("pc", API, "\"\""));
        fails("wrong Java version");
        classPlugin("pc", 0, "\"\"");
        javac(PLUGINS.resolve("pc"), CP, "20", src("pc", "Object", "\"\""));
        fails("does not extend 'Plugin'");
        jar(javac(tmp.resolve("x"), CP, "20", src("pj", API, "\"\"")), Files.createDirectories(PLUGINS.resolve("pj")).resolve("pj.jar"));
        fails("No 'plugin.yml'");
        // "x" is undefined, so compiling the project fails.
        projectPlugin("pp", 0, "x");
        fails("Unable to compile project");
    }

    @Test
    void failingPluginIsSkipped() throws Exception {
        classPlugin("pc", 1, "\"\"");
        jar(javac(tmp.resolve("x"), CP, "20", src("pj", API, "\"\"")), Files.createDirectories(PLUGINS.resolve("pj")).resolve("pj.jar"));
        assertTrue(loadPluginsErr(1).contains("No 'plugin.yml'"));
        assertEquals("load:pc enable:pc ", log());
        // Neither the load order nor the failed load leaves the jar open.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            // Lists this process's open file descriptors through the Linux /proc path; an entry
            // that cannot be read counts as no match.
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).endsWith("pj.jar");
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }
}
