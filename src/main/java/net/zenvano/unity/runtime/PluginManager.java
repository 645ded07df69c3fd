package net.zenvano.unity.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Cleaner;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import net.zenvano.unity.runtime.database.MySQLDatabase;
import net.zenvano.unity.runtime.database.SQLiteDatabase;
import net.zenvano.unity.runtime.utils.InternalUtils;
import net.risingworld.api.Plugin;
import net.risingworld.api.Timer;
import net.risingworld.api.database.Database;
import net.risingworld.api.database.WorldDatabase;
import net.risingworld.api.events.general.LateUpdateEvent;
import net.risingworld.api.events.general.UpdateEvent;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Static entry point between the native host and Java plugins. It tracks loaded plugins, cached
 * databases and the active flag that gates the per-frame callbacks.
 */
public class PluginManager {

    /**
     * SafeConstructor limits parsing to plain YAML types such as maps, lists and scalars, so a
     * document cannot name Java classes to instantiate.
     */
    public static final Yaml yaml = new Yaml(new SafeConstructor());

	/**
	 * One shared Cleaner, so every registration is served by a single cleaner thread.
	 */
	public static final Cleaner cleaner = Cleaner.create();

	/**
	 * Keyed by plugin id. It is a small map with a single concurrency level.
	 */
	private static final ConcurrentHashMap<Integer, JavaPlugin> plugins = new ConcurrentHashMap<>(5, 0.9f, 1);

	/**
	 * One WorldDatabase per target, created lazily by getWorldDatabase.
	 */
	public static final ConcurrentHashMap<WorldDatabase.Target, WorldDatabase> cachedWorldDatabases = new ConcurrentHashMap<>(16, 0.9f, 1);
	/**
	 * Keyed by the connection identifier. reset() closes whatever this map holds at that moment.
	 */
	public static final ConcurrentHashMap<String, Database> cachedSQLDatabases = new ConcurrentHashMap<>(16, 0.9f, 1);
	
	protected static boolean active = false;
	
	/*
	 * Initializes the plugin manager internally. If it is already active,
	 * it is reset first.
	 */
	public static void initialize() {
		// A second initialize drops the plugins, timers and cached databases of the earlier run
		// before the event handler is set up again.
		if(active)reset(); 
		PluginEventHandler.initialize();	//initialize the event handler

		System.out.println("PluginManager initialized! JDK "+System.getProperty("java.version"));
		// Set last, so onUpdate and onLateUpdate stay idle until the event handler is ready.
		active = true;
	}
	
	/**
	 * Adds the given plugin to the plugin manager, unless it is already registered.
	 * @param plugin The plugin to add
	 */
	protected static void addPlugin(JavaPlugin plugin) {
		System.out.println("ADD PLUGIN: "+plugin.name+" "+plugin.id);
		// ConcurrentHashMap.contains searches the values, so only the very same instance is
		// skipped. Another plugin with an equal id replaces the stored entry.
		if(!plugins.contains(plugin)) {
			plugins.put(plugin.id, plugin);
		}
	}

	/**
	 * Returns the Plugin with the given ID
	 */
	public static JavaPlugin getPlugin(int id) {
		return plugins.get(id);
	}

	/**
	 * Returns the plugin based on the context
	 * It returns null if the context is not from a plugin
	 */
	public static JavaPlugin getPluginFromContext() {
		try {
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			for(StackTraceElement s : st) {
				if(PluginLoader.pluginClasses.containsKey(s.getClassName())) {
					JavaPlugin plugin = PluginLoader.pluginClasses.get(s.getClassName());
					if(plugin != null) {
						return plugin;
					}else System.err.println("Found plugin for "+s.getClassName()+" but it's null!");
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the plugin ID based on the context
	 * It returns -1 if the context is not from a plugin
	 */
	public static int getPluginIDFromContext() {
		try {
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			for(StackTraceElement s : st) {
				if(PluginLoader.pluginClasses.containsKey(s.getClassName())) {
					JavaPlugin plugin = PluginLoader.pluginClasses.get(s.getClassName());
					if(plugin != null) {
						return plugin.id;
					}else System.err.println("Found plugin for "+s.getClassName()+" but it's null!");
				}
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns an Array (actually a Collection) with all Plugins
	 */
	public static Collection<JavaPlugin> getAllPlugins() {
		// Live view of the map. It reflects later adds and removes, and iterating it never throws
		// on concurrent change.
		return plugins.values();
	}

	/**
	 * Returns the amount of currently loaded plugins
	 */
	public static int getPluginCount() {
		return plugins.size();
	}

	/**
	 * Can be called internally to remove a plugin from the plugin manager.
	 * @param plugin The plugin to remove.
	 */
	protected static void removePlugin(JavaPlugin plugin) {
		System.out.println("REMOVE PLUGIN: "+plugin.id);
		plugins.remove(plugin.id);
	}
	
	/**
	 * Returns if the plugin manager is active (basically set by the initialize / reset method)
	 * @return the active state 
	 */
	public static boolean isActive() {
		return active;
	}
	
	/**
	 * These natives are implemented by the host and keep no state on the Java side.
	 */
	public static native String getGameVersion();
	public static native int getGameBuild();
	
	public static native boolean isMainThread();
	
	public static native boolean isPaused();
	public static native void setPaused(boolean paused);
	
	public static native float getRunningTime();
	
	public static native int getFrame();
	
	public static native int getPluginErrorThreshold();
	
	public static native void sendAdminMessage(int color, String message);
	
	public static WorldDatabase getWorldDatabase(WorldDatabase.Target target) {
		WorldDatabase db = cachedWorldDatabases.get(target);
		if(db == null) {
			db = new net.zenvano.unity.runtime.database.WorldDatabase(target);
			cachedWorldDatabases.put(target, db);
		}
		return db;
	}
	
	/**
	 * Returns a connection to an SQLite database file.
	 * @param database The path of the database file
	 * @return the connection as a Database object
	 */
	public static Database getSQLiteConnection(int pluginID, String database) {
		try{
			// Creating an instance forces the driver class to load, which lets it register with
			// DriverManager.
			Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();

			System.out.println("SQLite: "+database);

			// The parent folders of a new file are created so the driver can create the file
			// itself.
			if(database != null){
				File file = new File(database);
				if(!file.exists()){
					file.getAbsoluteFile().getParentFile().mkdirs();
				}
			}
			
			String identifier = SQLiteDatabase.getIdentifier(pluginID, database);
			Database db = new SQLiteDatabase(pluginID, database);
			// Each call opens a new instance. The cache keeps the latest one per identifier, and
			// reset() closes what is cached.
			cachedSQLDatabases.put(identifier, db);
			return db;
		}catch(Exception e){
			e.printStackTrace();
			// Any failure, including a missing driver class, yields null rather than an exception.
			return null;
		}
	}

	/**
	 * Returns a connection to an MySQL database
	 * @param database The database name
	 * @param ip The IP Address to the MySQL server
	 * @param port The port to the MySQL server
	 * @param username The username
	 * @param password The password
	 * @return the connection as a Database object
	 */
	public static Database getMySQLConnection(int pluginID, String database, String ip, int port, String username, String password){	
		try{
			Class.forName("org.mariadb.jdbc.Driver").getDeclaredConstructor().newInstance();

			System.out.println("MySQL: "+database);

			// The identifier is built from plugin id, database, host and port. The credentials
			// play no part in it.
			String identifier = MySQLDatabase.getIdentifier(pluginID, database, ip, port);
			Database db = new MySQLDatabase(pluginID, database, ip, port, username, password);
			cachedSQLDatabases.put(identifier, db);
			return db;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public static native void handleError(String pluginNames);

	/**
	 * Returns the result of a post web request to the url parameter.
	 * @param url The url to send the web request
	 * @return The web response as a string
	 */
	public static String sendHttpRequest(String url){		
		// Failures are printed and give "", so an empty response and a failed request look the
		// same to the caller.
		try {
			return InternalUtils.HttpUtils.sendPost(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the result of a post web request to the url parameter.
	 * @param url The url to send the web request
	 * @param postData A HashMap with the key - value based post data
	 * @return The web response as a string
	 */
	public static String sendHttpRequest(String url, HashMap<String ,String> postData){		
		try {
			return InternalUtils.HttpUtils.sendPost(url, postData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns null for an unknown plugin id.
	 */
	public static String getPluginPath(int pluginID) {
		JavaPlugin plugin = plugins.get(pluginID);
		if(plugin != null){
			return plugin.folder.getPath();
		}
		return null;
	}
	
	/**
	 * Returns the wrapped Plugin, not the JavaPlugin. Names are matched exactly, and the first
	 * match in map iteration order wins.
	 */
	public static Plugin getPluginByName(String name) {
		for(JavaPlugin plugin : plugins.values()) {
			if(plugin.name.equals(name))return plugin.plugin;
		}
		return null;
	}
	
	/**
	 * Returns null when the resource is unknown or reading fails.
	 */
	public static String getResourceMd5(int pluginID, String resource) {
		try (InputStream is = getResourceAsStream(pluginID, resource)) {
			return InternalUtils.FileUtils.getMd5(is);
		}catch(Exception e) {e.printStackTrace();}
		return null;
	}
	
	/**
	 * A resource is either a JarEntry, served only while the plugin has a jarFile, or a File.
	 * Anything else throws. An unknown plugin, null path or unknown name gives null. The caller
	 * closes the stream.
	 */
	public static InputStream getResourceAsStream(int pluginID, String resource) throws IOException {
		JavaPlugin plugin = getPlugin(pluginID);
		if(plugin != null && resource != null) {
			Object obj = plugin.resources.get(resource);
			if(obj != null) {
				if(obj instanceof JarEntry && plugin.jarFile != null) {
					return plugin.jarFile.getInputStream((JarEntry)obj);
				}else if(obj instanceof File) {
					return new FileInputStream((File)obj);
				}else {
					throw new UnsupportedOperationException("Unknown resource type: "+obj+" ("+resource+")");
				}
			}else {
				System.err.println("Cannot get resource as stream: "+resource+" (plugin: "+pluginID+")");
			}
		}else {
			System.err.println("Cannot get resource as stream: Plugin or path is null ("+pluginID+", "+plugin+", "+resource+")");
		}
		return null;
	}
	
	/**
	 * Returns the whole content, or null on any failure.
	 */
	public static byte[] getResource(int pluginID, String resource){
		try (InputStream is = getResourceAsStream(pluginID, resource)){
			if(is != null) {
				return InternalUtils.FileUtils.readBytesFromResource(is);
			}else {
				System.err.println("Cannot get resource: Stream is null ("+pluginID+", "+resource+")");
			}
		}catch(Exception e) {e.printStackTrace();}
		return null;
	}
	
	/**
	 * An unknown key gives "N/A". An unknown plugin gives null.
	 */
	public static String getDefinition(int pluginID, String definition){
		JavaPlugin plugin = plugins.get(pluginID);
		if(plugin != null){
			switch(definition){
				case "name":
					return plugin.name;
				case "version":
					return plugin.version;
				case "author":
					return plugin.author;
				case "team":
					return plugin.team;
				case "description":
					return plugin.description;
				case "main":
					return plugin.main;
				case "license":
					return plugin.license;
				case "website":
					return plugin.website;
				case "contact":
					return plugin.contact;
				case "git":
					return plugin.git;
				case "all":
					return plugin.toString();
			}
			return "N/A";
		}
		return null;
	}
	
	public static void enqueue(int pluginID, Runnable runnable){
		// With every argument zero, PluginTimerManager.update runs the task on the first update
		// after start. A zero interval is always reached, and zero repetitions then kills the
		// timer.
		Timer t = new Timer(0.0f, 0.0f, 0, runnable);
		t.start();
	}

	public static void reset() {
		// Cleared first, so native update callbacks stop before events, timers and plugins are
		// torn down.
		active = false;		//mark the manager as inactive
		PluginEventHandler.reset();		//reset event handler
		PluginTimerManager.reset();
		try {
			for(JavaPlugin jp : plugins.values()) {
				if(jp != null && jp.plugin != null) {
					jp.plugin.onDisable();
				}
			}
		}catch(Exception e) {e.printStackTrace();}
		
		// Databases are closed before the maps are cleared, while they can still be reached.
		try {
			for(Database db : cachedSQLDatabases.values()){
				db.close();
			}
		}catch(Exception e) {e.printStackTrace();}
		plugins.clear();
		cachedSQLDatabases.clear();
		PluginLoader.reset();
	}
	
	/**
	 * Runs the timers and triggers the update event.
	 * @param tpf time per frame
	 */
	private static void onUpdate(float tpf) {	//don't rename! is called from native code
		// Timers run before UpdateEvent listeners within the same frame.
		if(!active)return;
		
		PluginTimerManager.update(tpf);
		PluginEventHandler.triggerEvent(new UpdateEvent(tpf));
	}

	private static void onLateUpdate(float tpf) {	//don't rename! is called from native code
		if(!active)return;


		// Late update fires only the event. Timers advance once per frame, in onUpdate.
		PluginEventHandler.triggerEvent(new LateUpdateEvent(tpf));
	}
	
}
