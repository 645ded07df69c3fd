/*
 * Stand-in for the game: not the game. It does the game's part for the runtime: loads the natives
 * stand-in (gamehost.c), starts the runtime, loads the plugins, runs frames and shuts down.
 * Run from the game folder: java -cp ... gamehost.GameHost [frames] [reload]
 */
package gamehost;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.database.WorldDatabase;
import net.zenvano.unity.runtime.PluginLoader;
import net.zenvano.unity.runtime.PluginManager;
import net.zenvano.unity.runtime.database.PluginResultSet;
import net.zenvano.unity.runtime.utils.InternalUtils;

public class GameHost {

    public static final float TPF = 0.1f;

    private static final List<String> LOG = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        System.out.println("game: starting the runtime in " + InternalUtils.ROOT_DIR);
        start();
        System.out.println("game: " + loadPlugins() + " plugins loaded");
        for (int i = 0; i < frames; i++) frame(TPF);
        System.out.println("game: ran " + frames + " frames");
        if (args.length > 1 && args[1].equals("reload")) {
            System.out.println("game: reload " + PluginLoader.reloadPlugins() + ", " + PluginManager.getPluginCount() + " plugins loaded");
        }
        PluginManager.reset();
        System.out.println("game: shut down");
    }

    /** Loads the natives, then initializes the runtime as the game does. */
    public static void start() throws Exception {
        System.load(InternalUtils.ROOT_DIR + "/libgamehost.so");
        PluginManager.initialize();
        for (String manager : new String[] {"PluginUIManager", "PluginVisualsManager", "PluginGameObjectManager", "PluginAssetManager"}) {
            call("net.zenvano.unity.runtime." + manager, "initialize");
        }
    }

    public static int loadPlugins() throws Exception {
        return (int) call(PluginLoader.class.getName(), "loadPlugins", false);
    }

    public static void frame(float tpf) throws Exception {
        call(PluginManager.class.getName(), "onUpdate", tpf);
        call(PluginManager.class.getName(), "onLateUpdate", tpf);
    }

    /** Calls a static method, whatever its access, as native code does. */
    public static Object call(String className, String method, Object... args) throws Exception {
        for (Method m : Class.forName(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** Called by the natives for each call they receive. */
    public static synchronized void record(String line) {
        System.out.println(line);
        LOG.add(line);
    }

    /** The lines recorded since the last call. */
    public static synchronized List<String> log() {
        List<String> lines = new ArrayList<>(LOG);
        LOG.clear();
        return lines;
    }

    // The world database: one SQLite file per target in the game folder.

    public static String dbName(int target) {
        return WorldDatabase.Target.values()[target].name() + ".db";
    }

    public static String dbPath(int target) {
        return InternalUtils.ROOT_DIR + "/" + dbName(target);
    }

    public static void dbExecute(int target, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbPath(target))) {
            c.createStatement().execute(sql);
        }
    }

    public static PluginResultSet dbQuery(int target, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbPath(target)); ResultSet rs = c.createStatement().executeQuery(sql)) {
            PluginResultSet result = new PluginResultSet();
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                result.addColumn(meta.getColumnName(i), meta.getColumnType(i), 0, 0);
            }
            while (rs.next()) {
                Object[] row = new Object[meta.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
                result.addRow(row);
            }
            return result;
        }
    }
}
