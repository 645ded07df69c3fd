/*
 * Drives the runtime through the test GameHost and checks what crosses the boundary: start-up and
 * reset, a full run of the sample game with no plugins, the static RisingWorld entry points, world
 * databases per target, and game queries forwarded to the host. Every test shares the runtime
 * started in start(), so the tests that stop it call PluginManager.initialize before returning.
 */
package net.zenvano.unity.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gamehost.GameHost;
import net.risingworld.api.Plugin;
import net.risingworld.api.database.Database;
import net.risingworld.api.database.WorldDatabase;
import net.risingworld.api.objects.visuals.PostProcessing;
import net.risingworld.api.ui.style.Style;
import net.zenvano.unity.runtime.database.PluginResultSet;
import net.zenvano.unity.runtime.utils.InternalUtils;

class GameBridgeTest {

    @BeforeAll
    static void start() throws Exception {
        GameHost.start();
    }

    @Test
    void startAndStop() throws Exception {
        assertTrue(PluginManager.isActive());
        // Pins the field counts and byte sizes, so adding a field without updating its size fails
        // here.
        assertEquals(8, PluginUIManager.StyleFields.size());
        assertEquals(4 + 7 + 6 + 6 + 3 + 12 + 12 + 10 + 6, Style.BYTES);
        assertEquals(2, PluginVisualsManager.EffectFields.size());
        assertEquals(4 + 2 + 16 + 2, PostProcessing.BYTES);

        StringBuilder disabled = new StringBuilder();
        JavaPlugin plugin = new JavaPlugin();
        plugin.name = "p";
        plugin.plugin = new Plugin() {
            public void onLoad() {}
            public void onEnable() {}
            public void onDisable() { disabled.append("disabled"); }
        };
        PluginManager.addPlugin(plugin);
        Database db = PluginManager.getSQLiteConnection(plugin.id, InternalUtils.ROOT_DIR + "/plugin.db");
        // reset must call the plugin's onDisable, close its SQLite database and empty the cache,
        // remove the plugin, and leave the runtime inactive.
        PluginManager.reset();
        assertEquals("disabled", disabled.toString());
        assertTrue(db.getConnection().isClosed());
        assertTrue(PluginManager.cachedSQLDatabases.isEmpty());
        assertEquals(0, PluginManager.getPluginCount());
        assertFalse(PluginManager.isActive());
        // Restarts the runtime for the tests that run after this one.
        PluginManager.initialize();
    }

    @Test
    void exampleRunsWithNoPlugins() throws Exception {
        // Empties the plugins folder; delete succeeds only on files and empty folders, so a
        // non-empty subfolder fails the test.
        for (File f : new File(InternalUtils.PLUGINS_FOLDER).listFiles()) assertTrue(f.delete());
        // The argument "2" makes the game run two frames, as the expected output shows.
        String out = captureOut(() -> GameHost.main(new String[] {"2"}));
        assertTrue(out.contains("game: 0 plugins loaded\ngame: ran 2 frames\n"), out);
        assertFalse(PluginManager.isActive());
        PluginManager.initialize();
    }

    @Test
    void bridgeEntryPoints() throws Exception {
        GameHost.log();
        RisingWorld.TestFunction2();
        RisingWorld.TestFunction3();
        // Each entry point makes exactly the host call logged here.
        assertEquals(List.of("host: CreateGameObjectSimple", "host: CreateGameObject HelloFromJava"), GameHost.log());
        PrintStream err = System.err;
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Standard error is swapped as well so the expected stack trace can be checked, and the
        // finally block restores it.
        System.setErr(new PrintStream(errBytes, true));
        try {
            assertEquals("TestFunction45\n", captureOut(RisingWorld::TestFunction4));
        } finally {
            System.setErr(err);
        }
        assertTrue(errBytes.toString().startsWith("TestFunction45err\njava.lang.NullPointerException: etst"));
    }

    @Test
    void worldDatabasePerTarget() throws Exception {
        WorldDatabase world = PluginManager.getWorldDatabase(WorldDatabase.Target.World);
        // The same target returns the same object.
        assertSame(world, PluginManager.getWorldDatabase(WorldDatabase.Target.World));
        world.execute("DROP TABLE IF EXISTS chests");
        world.execute("CREATE TABLE chests (id INTEGER, owner TEXT)");
        world.executeUpdate("INSERT INTO chests VALUES (1, 'ann'), (2, 'bob')");
        ResultSet rs = world.executeQuery("SELECT owner FROM chests ORDER BY id");
        // Rows come back as PluginResultSet and can be read by column name or by index.
        assertInstanceOf(PluginResultSet.class, rs);
        assertTrue(rs.next());
        assertEquals("ann", rs.getString("owner"));
        assertTrue(rs.next());
        assertEquals("bob", rs.getString(1));
        assertFalse(rs.next());

        WorldDatabase players = PluginManager.getWorldDatabase(WorldDatabase.Target.Players);
        assertNotSame(world, players);
        // The table is dropped first so the query fails whatever earlier runs left, which shows
        // Players is a separate file from World.
        players.execute("DROP TABLE IF EXISTS chests");
        assertThrows(SQLException.class, () -> players.executeQuery("SELECT * FROM chests"));
        assertEquals("World.db", world.getDatabaseName());
        // Targets map to files named after them in ROOT_DIR, such as World.db and Players.db.
        assertEquals(InternalUtils.ROOT_DIR + "/Players.db", players.getPath());
        assertTrue(new File(world.getPath()).isFile());
    }

    @Test
    void gameQueriesReachTheGame() {
        GameHost.log();
        PluginManager.getGameVersion();
        PluginManager.getGameBuild();
        PluginManager.isMainThread();
        PluginManager.setPaused(true);
        assertTrue(PluginManager.isPaused());
        PluginManager.setPaused(false);
        assertFalse(PluginManager.isPaused());
        PluginManager.getRunningTime();
        PluginManager.getFrame();
        PluginManager.sendAdminMessage(0xFF0000, "hello admins");
        PluginManager.handleError("Foo");
        // Calls reach the host in order, and 0xFF0000 appears as its decimal 16711680.
        assertEquals(List.of("host: getGameVersion", "host: getGameBuild", "host: isMainThread", "host: setPaused true",
                "host: isPaused", "host: setPaused false", "host: isPaused", "host: getRunningTime", "host: getFrame",
                "host: sendAdminMessage 16711680 hello admins", "host: handleError Foo"), GameHost.log());
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for an autoflushing buffer, restores it in finally even when the action
     * throws, then returns what was printed.
     */
    private static String captureOut(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }
}
