/*
 * Finds plugins in the subfolders of the plugins folder and sorts those subfolders by a load order
 * read from each one's plugin.yml or projectinfo.txt. Each plugin comes from a jar, from loose
 * class files marked by classinfo.txt, or from a project that is compiled into the folder. Every
 * path ends in loadPlugin with a folder or jar plus plugin.yml text. loadPlugin checks the main
 * class version, loads it through the one shared PluginClassLoader, creates the instance, sets its
 * id and registers it with PluginManager, then runs onLoad. loadPlugins calls onEnable once all
 * folders are done. unloadPlugins resets PluginManager and closes the loader, reset also clears
 * pluginClasses, and reloadPlugins unloads, loads again and then fires the native events.
 */
package net.zenvano.unity.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.zenvano.unity.Loader;
import net.zenvano.unity.runtime.exceptions.PluginException;
import net.zenvano.unity.runtime.utils.InternalUtils;
import net.risingworld.api.Plugin;
import net.risingworld.api.utils.Utils;

public final class PluginLoader
{
    /**
     * Shared by every plugin loaded since the loader was last closed. The first successful
     * loadPlugin creates it with that plugin's file and id, and each later plugin only adds its
     * URLs. Null means it has not been created yet or has been closed.
     */
    protected static PluginClassLoader pluginClassLoader = null;
    /**
     * Maps a fully qualified class name to the plugin whose jar or folder contains that class. If
     * a later plugin holds the same class name, an error is printed and the later plugin replaces
     * the earlier entry.
     */
    protected static HashMap<String, JavaPlugin> pluginClasses = new HashMap<>(16);


    /**
     * Native hook that reloadPlugins calls one second after the plugins have been loaded again.
     */
    private static native void invokeFakeConnectAndSpawnEvents();



    /**
     * Compared with the class file major version read from the plugin's main class in loadPlugin.
     * Any other value, higher or lower, rejects the plugin.
     */
    private static final int JAVA_VERSION = 64;


    /**
     * A single instance serves all plugins, so each plugin's classes can see the classes of
     * earlier plugins and the URLs copied from the game's loader.
     */
    public static class PluginClassLoader extends URLClassLoader
    {
        /**
         * Id of the plugin whose file created the loader. Plugins added later through addURL do
         * not change it.
         */
        private int pluginID = -1;

        public static final String NAME = "PLUGIN_CLASS_LOADER";

        public PluginClassLoader(int pluginID, File plugin, ClassLoader parent) throws MalformedURLException
        {
            super(NAME, new URL[]{plugin.toURI().toURL()}, parent);
            this.pluginID = pluginID;
        }


        /**
         * Overriding the method makes addURL callable from code in this package, which cannot call
         * the protected method inherited from URLClassLoader. That is what lets PluginLoader add
         * plugin files and libraries after construction.
         */
        @Override
        protected void addURL(URL url)
        {
            super.addURL(url);
        }

        @Override
        public String toString()
        {
            return NAME;
        }

        public int getPluginID()
        {
            return pluginID;
        }
    }

    /**
     * Sorts the entries of the plugins folder so that plain files come first and directories
     * follow in ascending load order. For example, a folder with loadorder -2 loads before one
     * with 5.
     */
    private static class PluginFileComparator implements Comparator<File>
    {
        /**
         * The comparator keeps no state, so this one instance serves every sort.
         */
        public static final PluginFileComparator Instance = new PluginFileComparator();


        /**
         * Walks the folder's files in listing order and returns as soon as it recognises one. A
         * jar yields the order from its own resources/plugin.yml, classinfo.txt yields it from the
         * folder's resources/plugin.yml, and projectinfo.txt yields its loadorder or order line.
         * Other files are skipped. An exception while reading a file is printed and the scan moves
         * on; with no match the result is 0.
         */
        public int getLoadOrder(File pluginFolder)
        {
            // Reads the load order from the first plugin info file found in the folder.

            File[] pluginFiles = pluginFolder.listFiles();
            // listFiles gives null when the path is not a readable directory. Both that case and
            // an empty folder get the default order 0.
            if (pluginFiles == null || pluginFiles.length == 0) {
                return 0;
            }

            for (File pluginFile : pluginFiles)
            {
                try
                {
                    // Lowercased so that the jar and classinfo.txt checks below ignore case.
                    String name = pluginFile.getName().toLowerCase();
                    if (name.endsWith(".jar"))
                    {
                        JarFile jar = new JarFile(pluginFile);
                        JarEntry entry = jar.getJarEntry("resources/plugin.yml");
                        // A jar without resources/plugin.yml ends the scan at once with 0 and does
                        // not look at later files.
                        if (entry == null) {
                            // No plugin.yml found -> no load order
                            jar.close();
                            return 0;
                        }


                        // Read bytes in input stream
                        try (jar; InputStream inputStream = jar.getInputStream(entry))
                        {
                            String definition = InternalUtils.StringUtils.readString(inputStream);
                            return parseLoadOrder(definition);
                        }
                    }
                    else if (name.equals("classinfo.txt"))
                    {
                        // Look into raw files to find plugin.yml file

                        File definitions = new File(pluginFolder.getPath(), "resources/plugin.yml");
                        if (!definitions.exists()) {
                            // No plugin.yml found -> no load order
                            return 0;
                        }

                        // Loose-class plugins keep plugin.yml as a plain file under the folder's
                        // resources directory rather than inside an archive.
                        return parseLoadOrder(InternalUtils.FileUtils.readFromFile(definitions));
                    }
                    else if (name.equals("projectinfo.txt"))
                    {
                        // Project plugins specify their load order in projectinfo.txt itself

                        return getLoadOrderFromInfoFile(pluginFile);
                    }

                }
                catch (Exception e)
                {
                    // A failure here only affects sorting, so it is printed and the next file is
                    // tried.
                    e.printStackTrace();
                }
            }

            return 0;
        }

        @Override
        public int compare(File f1, File f2)
        {
            // The identity check covers the same File object as well as two nulls.
            if (f1 == f2) {
                return 0;
            }


            // A directory against a non-directory or null gives 1 and the reverse gives -1, so
            // directories sort last. Two non-directories compare equal. Between two directories
            // with orders 10 and -3, Integer.compare(10, -3) is positive, so the -3 folder comes
            // first.
            if (f1 != null && f1.isDirectory())
            {
                if (f2 != null && f2.isDirectory())
                {
                    // The definition files are read again on every comparison, so a folder is
                    // parsed as often as the sort compares it.
                    int lo1 = getLoadOrder(f1);
                    int lo2 = getLoadOrder(f2);
                    return Integer.compare(lo1, lo2);
                }

                return 1;
            }
            else
            {
                if (f2 != null && f2.isDirectory()) {
                    return -1;
                }
            }


            // Equal results keep the listing order because Arrays.sort on objects is stable.
            return 0;
        }
    }


    /**
     * Loads one plugin per subfolder in sorted order. Afterwards it calls onEnable on each plugin
     * PluginManager holds, including plugins registered before this call, and returns
     * PluginManager's count. reload is only passed on to the loaders for each source.
     */
    protected static int loadPlugins(boolean reload)
    {
        final File pluginFolder = new File(InternalUtils.PLUGINS_FOLDER);

        // Load plugins from the subfolders of the plugin folder
        if(pluginFolder.exists() && pluginFolder.isDirectory())
        {
            File[] subfolders = pluginFolder.listFiles();
            System.out.println("Load " + subfolders.length + " possible plugins from " + pluginFolder);

            // Sorting first means lower load orders register their classes and run onLoad before
            // higher ones.
            Arrays.sort(subfolders, PluginFileComparator.Instance);

            for (File subfolder : subfolders)
            {
                // Plain files that sit directly in the plugins folder are ignored; only subfolders
                // hold plugins.
                if (subfolder.isDirectory())
                {
                    try
                    {
                        final File [] pluginFiles = subfolder.listFiles();

                        // Files are tried in listing order, and the first loader that returns true
                        // stops the loop. A folder therefore yields at most one plugin, even if it
                        // holds several jars or info files.
                        for (File pluginFile : pluginFiles)
                        {
                            String name = pluginFile.getName();

                            if(name.endsWith(".jar"))
                            {
                                System.out.println("LOAD PLUGIN FROM JAR: " + name);
                                // A false result, such as a plugin.yml without an author, lets the
                                // next file in the same folder be tried. An exception instead
                                // abandons the whole folder.
                                if (loadPluginFromJar(pluginFile, reload))  {
                                    break;
                                }
                            }
                            else if(name.equalsIgnoreCase("classinfo.txt"))
                            {
                                System.out.println("LOAD PLUGIN FROM CLASS FILES");
                                if (loadPluginFromClasses(subfolder, pluginFile, reload)) {
                                    break;
                                }
                            }
                            else if(name.equalsIgnoreCase("projectinfo.txt"))
                            {
                                System.out.println("LOAD PLUGIN FROM PROJECT");

                                if (loadPluginFromProject(subfolder, pluginFile, reload)) {
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A plugin that fails to load is reported and skipped, so the other plugins still
                        // load and are enabled.
                        e.printStackTrace();
                    }
                }
            }

            //call onEnable
            for(JavaPlugin plugin : PluginManager.getAllPlugins()) {
                // Entries without a plugin instance are skipped.
                if (plugin.plugin != null) {
                    plugin.plugin.onEnable();
                }
            }
        }
        else
        {
            System.err.println("Cannot find plugin folder: " + pluginFolder);
        }

        return PluginManager.getPluginCount();
    }

    /**
     * classinfo.txt must supply a non-empty name, and plugin.yml must exist under
     * rootDir/resources. loadPlugin then receives rootDir and no jar, so classes, resources and
     * lib are all taken from the folder itself. IOExceptions are rethrown as PluginException
     * naming the folder.
     */
    protected static boolean loadPluginFromClasses(File rootDir, File classinfo, boolean reload)
    {
        try
        {
            String pluginName = getNameFromInfoFile(classinfo);
            if (pluginName.isEmpty()) {
                throw new PluginException("Invalid name for plugin in \"classinfo.txt\" file!");
            }

            File definitions = new File(rootDir.getPath(), "resources/plugin.yml");
            if(!definitions.exists()) {
                throw new PluginException("No 'plugin.yml' definition file found for plugin \"" + pluginName + "\"! \nIf you are the creator of this plugin, you have to put a proper 'plugin.yml' file into the \"resources\" subfolder");
            }

            return loadPlugin(rootDir, null, InternalUtils.FileUtils.readFromFile(definitions), reload);

        }
        catch (IOException io)
        {
            throw new PluginException("Exception occurred while loading plugin \"" + rootDir.getName() + "\"!", io);
        }
    }

    /**
     * Deletes children before their parent because File.delete removes only empty directories. The
     * exception path itself is kept while its contents are removed, and any directory still
     * holding it stays because its own delete then fails.
     */
    private static void clearContent(File directory, File exception)
    {
        if(directory.isDirectory())
        {
            File [] files = directory.listFiles();

            for(File f : files) {
                clearContent(f, exception);
            }
        }

        if(!directory.equals(exception))
        {
            directory.delete();
        }
    }

    /**
     * Returns the text after the first line starting with "name:", dropping one following space.
     * For example, "name: Demo" and "name:Demo" both give "Demo", while "name:  Demo" gives "
     * Demo". Splitting on an optional \r accepts both line ending styles. The result is empty when
     * no line matches.
     */
    private static String getNameFromInfoFile(File infoFile)
    {
        final String pluginInfo = InternalUtils.FileUtils.readFromFile(infoFile);
        final String [] lines = pluginInfo.split("\\r?\\n");

        for (String line : lines)
        {
            // Check for name: prefix
            if (line.startsWith("name: ")) {
                return line.substring(6);
            } else if (line.startsWith("name:")) {
                return line.substring(5);
            }
        }


        return "";
    }

    /**
     * Works like the name lookup but also strips every double quote, so path: "/work/demo" gives
     * /work/demo.
     */
    private static String getPathFromInfoFile(File infoFile)
    {
        final String pluginInfo = InternalUtils.FileUtils.readFromFile(infoFile);
        final String [] lines = pluginInfo.split("\\r?\\n");

        for (String line : lines)
        {
            // Check for path: prefix
            if (line.startsWith("path: "))
            {
                return line.substring(6).replaceAll("\"", "");
            }
            else if (line.startsWith("path:"))
            {
                return line.substring(5).replaceAll("\"", "");
            }
        }


        return "";
    }

    /**
     * Same prefix rule for "assets:", but quotes are kept.
     */
    private static String getAssetPathFromInfoFile(File infoFile)
    {
        final String pluginInfo = InternalUtils.FileUtils.readFromFile(infoFile);
        final String [] lines = pluginInfo.split("\\r?\\n");

        for (String line : lines)
        {
            // Check for assets: prefix
            if (line.startsWith("assets: "))
            {
                return line.substring(8);
            }
            else if (line.startsWith("assets:"))
            {
                return line.substring(7);
            }
        }


        return "";
    }

    /**
     * Accepts both "lib:" and "libs:", because "libs:" does not start with "lib:". Leading
     * whitespace is removed, and the value may list several paths separated by semicolons.
     */
    private static String getLibPathFromInfoFile(File infoFile)
    {
        final String pluginInfo = InternalUtils.FileUtils.readFromFile(infoFile);
        final String [] lines = pluginInfo.split("\\r?\\n");

        for (String line : lines)
        {
            // Check for lib: prefix
            if (line.startsWith("lib:"))
            {
                return Utils.StringUtils.removeAllLeadingWhitespaces(line.substring(4));
            }
            else if (line.startsWith("libs:"))
            {
                return Utils.StringUtils.removeAllLeadingWhitespaces(line.substring(5));
            }
        }


        return "";
    }

    /**
     * "loadorder:" is checked before "order:", and the first matching line wins. For example,
     * "loadorder: 3" yields 3, and a file with neither key yields 0.
     */
    private static int getLoadOrderFromInfoFile(File infoFile)
    {
        final String pluginInfo = InternalUtils.FileUtils.readFromFile(infoFile);
        final String [] lines = pluginInfo.split("\\r?\\n");

        for (String line : lines)
        {
            // Check for loadorder: or order: prefix
            if (line.startsWith("loadorder:"))
            {
                return Utils.StringUtils.parseInteger(Utils.StringUtils.removeAllLeadingWhitespaces(line.substring(10)), 0);
            }
            else if (line.startsWith("order:"))
            {
                return Utils.StringUtils.parseInteger(Utils.StringUtils.removeAllLeadingWhitespaces(line.substring(6)), 0);
            }
        }

        return 0;
    }

    /**
     * Name and path are required. A project directory that does not exist returns false, so the
     * next file in the folder is tried. Assets go into rootDir and each existing library goes into
     * rootDir/lib before compiling, so loadPlugin later finds those libraries as dependencies. The
     * plugin then loads from rootDir like a loose-class plugin.
     */
    protected static boolean loadPluginFromProject(File rootDir, File projectinfo, boolean reload)
    {
        try
        {
            String pluginName = getNameFromInfoFile(projectinfo);

            String path = getPathFromInfoFile(projectinfo);
            String assetPath = getAssetPathFromInfoFile(projectinfo);
            String libPaths = getLibPathFromInfoFile(projectinfo);


            if (pluginName.isEmpty() || path.isEmpty()) {
                throw new PluginException("Invalid name for plugin in \"classinfo.txt\" file!");
            }


            File projectPath = new File(path);
            if (!projectPath.exists() || !projectPath.isDirectory())
            {
                return false;
            }

            // The definition comes from the project directory, not from rootDir.
            File definitions = new File(projectPath, "resources/plugin.yml");
            if(!definitions.exists()) {
                throw new PluginException("No 'plugin.yml' definition file found for plugin \"" + pluginName + "\"! \nMake sure you provided the correct 'path' in the \"projectinfo.txt\" file! \nPath: " + definitions.getPath());
            }


            if (!assetPath.isEmpty())
            {
                File assets = new File(assetPath);
                if (assets.exists())
                {
                    System.out.println("Copy assets...");
                    InternalUtils.FileUtils.copy(assets, rootDir);
                }
            }
            if (!libPaths.isEmpty())
            {
                System.out.println("Copy libs...");
                // Several libraries may be given, for example "a.jar;b.jar". Paths that do not
                // exist are skipped without a message.
                String [] libs = libPaths.split(";");
                for (String libPath : libs)
                {
                    File lib = new File(libPath);
                    if (lib.exists())
                    {
                        File libDir = new File(rootDir.getAbsolutePath() + "/lib");
                        // mkdir has no effect when lib already exists.
                        libDir.mkdir();
                        InternalUtils.FileUtils.copy(lib, libDir);
                    }
                }

            }


            // Compile the project into the plugin folder
            if (!PluginCompiler.compileProject(projectPath, rootDir))
            {
                throw new PluginException("Unable to compile project: " + projectPath.getPath() + "!");
            }




            // The definitions are read from the project, while rootDir, which holds the compiled
            // output and the copied files, is what loadPlugin loads classes and resources from.
            return loadPlugin(rootDir, null, InternalUtils.FileUtils.readFromFile(definitions), reload);
        }
        catch (IOException io)
        {
            throw new PluginException("Exception occurred while loading plugin \"" + rootDir.getName() + "\"!", io);
        }
    }

    /**
     * Only names ending in ".jar" are handled; anything else returns false. The opened JarFile is
     * handed to loadPlugin, which reads classes and resources from it.
     */
    protected static boolean loadPluginFromJar(File pluginFile, boolean reload)
    {
        if (pluginFile.getName().endsWith(".jar"))
        {
            try
            {
                JarFile jar = new JarFile(pluginFile);

                // Find definition file entry in jar resources and load plugin

                JarEntry entry = jar.getJarEntry("resources/plugin.yml");
                if(entry == null) {
                    jar.close();
                    throw new PluginException("No 'plugin.yml' definition file found for plugin \"" + pluginFile.getName() + "\"! \nIf you are the creator of this plugin, you have to put a proper 'plugin.yml' file into the \"resources\" package");
                }


                // Read bytes in input stream
                int pluginCount = PluginManager.getPluginCount();
                // Taking the count just before loadPlugin lets the finally block tell whether a
                // plugin was added. If it was, the JarFile stays open and is held by JavaPlugin.
                try (InputStream inputStream = jar.getInputStream(entry))
                {
                    return loadPlugin(pluginFile, jar, InternalUtils.StringUtils.readString(inputStream), reload);
                }
                finally
                {
                    // Only an added plugin keeps its jar open, for its classes and resources.
                    if (PluginManager.getPluginCount() == pluginCount) {
                        jar.close();
                    }
                }
            }
            catch (IOException io)
            {
                // The exception is printed here and again by loadPlugins after being rethrown
                // wrapped.
                io.printStackTrace();
                throw new PluginException("Exception occurred while loading plugin \"" + pluginFile.getName() + "\"!", io);
            }
        }


        return false;
    }


    /**
     * Builds a JavaPlugin from the file and the definition text, then works through fixed steps:
     * collect libraries, parse plugin.yml, extend the shared loader, index resources, check the
     * main class version, load and cast the main class, register class names, create the instance,
     * set its id, add it to PluginManager and call onLoad. Returns false only when the definition
     * lacks name, main or author. Every later failure throws PluginException.
     */
    @SuppressWarnings("unchecked")
    private static boolean loadPlugin(File pluginFile, JarFile jarFile, String definitions, boolean reload) throws IOException
    {
        JavaPlugin plugin = new JavaPlugin();
        // For a jar, the folder is the jar's directory. lib is therefore looked up in the plugin's
        // subfolder whichever source was used.
        plugin.folder = (jarFile != null) ? pluginFile.getParentFile() : pluginFile;
        plugin.file = pluginFile;
        plugin.jarFile = jarFile;



        // Load dependencies
        {
            // Only files directly inside lib that end in .jar or .class are collected, and
            // subfolders are not searched. dependencies stays null when none are found.
            File libs = new File(plugin.folder, "lib");
            if (libs.exists() && libs.isDirectory())
            {
                for (File lib : libs.listFiles())
                {
                    String name = lib.getName();
                    if (lib.isFile() && (name.endsWith(".jar") || name.endsWith(".class")))
                    {
                        if (plugin.dependencies == null) {
                            plugin.dependencies = new ArrayList<>();
                        }

                        plugin.dependencies.add(lib);
                    }
                }
            }
        }



        // Read definition
        if (parseDefinition(plugin, definitions))
        {
            // Create custom plugin class loader, which manages access to the plugin class files.
            // Add plugin file url as source for class files.

            if (pluginClassLoader == null)
            {
                // The first plugin creates the loader with its own file and id. If the game's
                // loader is a URLClassLoader, its URLs are copied onto this loader's own list.
                ClassLoader cl = Loader.classloader;
                pluginClassLoader = new PluginClassLoader(plugin.id, pluginFile, cl);

                if (cl instanceof URLClassLoader)
                {
                    URLClassLoader urlLoader = (URLClassLoader)cl;
                    for (URL url : urlLoader.getURLs()) {
                        pluginClassLoader.addURL(url);
                    }
                }
            }
            else
            {
                // Later plugins append their file to the existing loader, so their classes share
                // one namespace with earlier plugins.
                pluginClassLoader.addURL(pluginFile.toURI().toURL());
            }


            // Add additional class files to the classpath
            if (plugin.dependencies != null)
            {
                for (File lib : plugin.dependencies)
                {
                    // Library URLs are added after the plugin's own file, so a class present in
                    // both is taken from the plugin's file.
                    pluginClassLoader.addURL(lib.toURI().toURL());
                }
            }



            // Load resources defined in plugin JAR or via filesystem
            if (plugin.jarFile != null) {
                loadResourcesFromJar(plugin);
            } else {
                loadResourcesFromFiles(plugin, plugin.folder);
            }


            InputStream stream = null;
            int javaVersion = 0;
            try
            {
                // A loose class sits at its package path under the folder. For example, main
                // com.example.Demo maps to folder/com/example/Demo.class.
                if(plugin.jarFile == null)
                {
                    // Extract Java version from .class binary
                    File f = new File(plugin.folder + "/" + plugin.main.replace('.','/') + ".class");

                    stream = new FileInputStream(f);


                    System.out.println("Trying to read main class: " + f.getAbsolutePath() + " (" + plugin.main + ")");
                }
                else
                {
                    stream = plugin.jarFile.getInputStream(plugin.jarFile.getJarEntry(plugin.main.replace('.','/') + ".class"));
                }

                // A class file starts with a 4-byte magic number and a 2-byte minor version, so
                // the next two bytes are the big-endian major version. For example, bytes 0x00 and
                // 0x40 give (0 << 8) | 64 = 64.
                stream.skip(6);       // skip magic number and java minor version
                int b1 = stream.read();
                int b2 = stream.read();
                javaVersion = (b1 << 8) | b2;

            }
            catch (Exception e)
            {
                // Any failure while reading, including a main class missing from the jar, becomes
                // a PluginException carrying the plugin name.
                throw new PluginException(plugin.name, "Unable to read main class: \"" + plugin.main + "\" (" + e.getMessage() + ")");
            }
            finally
            {
                if (stream != null) {
                    stream.close();
                }
            }


            if (javaVersion != JAVA_VERSION)
            {
                throw new PluginException(plugin.name, "Plugin compiled with wrong Java version (expected " + JAVA_VERSION + ", but found " + javaVersion + ")");
            }



            // Instantiate main class, create plugin instance and set required fields

            Class<?> mainClass;
            try
            {
                // Passing true runs the class's static initializers now, through the shared
                // loader, before any instance exists.
                mainClass = Class.forName(plugin.main, true, pluginClassLoader);

                System.out.println("Plugin " + plugin.main + " (" + plugin.id + ") main class: " + mainClass);
            }
            catch (Exception e)
            {
                e.printStackTrace();

                throw new PluginException(plugin.name, "Unable to find main class: \"" + plugin.main + "\"");
            }

            Class<? extends Plugin> pluginClass;
            try
            {
                // asSubclass throws ClassCastException when the main class does not extend Plugin,
                // and that is reported as the message below.
                pluginClass = mainClass.asSubclass(Plugin.class);


                System.out.println("Plugin " + plugin.main + " class: " + pluginClass);
            }
            catch (Exception e)
            {
                throw new PluginException(plugin.name, "Main class does not extend 'Plugin': \"" + plugin.main + "\"");
            }



            // Register plugin classes
            {
                ArrayList<String> classes = null;

                if (plugin.jarFile != null) {
                    classes = getClassesFromJar(plugin);
                } else {
                    classes = getClassesFromFiles(plugin, plugin.folder);
                }

                // For a duplicate name, the last plugin registered wins, after the error below is
                // printed.
                for (String clazz : classes)
                {
                    // Check for duplicated entries
                    if (pluginClasses.containsKey(clazz)) {
                        System.err.println("Plugin class " + clazz + " already registered for plugin " + pluginClasses.get(clazz).name + "!");
                    }

                    pluginClasses.put(clazz, plugin);
                }
            }



            System.out.println("///////////////////////////////////////////////\n" + plugin.toString() + "\n");



            // Try instantiate plugin
            try
            {
                // Needs a no-argument constructor that can be called from here. Any failure,
                // including an exception thrown by the constructor, becomes a PluginException.
                plugin.plugin = pluginClass.getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new PluginException(plugin.name, "Cannot instantiate plugin main class: \"" + plugin.main + "\"");
            }

            // Try assign plugin ID to plugin
            try
            {
                // Plugin's id field is set by reflection, so the constructor has already run
                // without an id.
                Field f = Plugin.class.getDeclaredField("id");
                f.setAccessible(true);
                f.set(plugin.plugin, plugin.id);
            }
            catch (Exception e)
            {
                throw new PluginException(plugin.name, "Unable to assign ID (" + plugin.id + ") to plugin");
            }




            // Added before onLoad, so PluginManager already lists the plugin while onLoad runs.
            // onEnable comes later, from loadPlugins, after every folder has been processed.
            PluginManager.addPlugin(plugin);

            // Calling 'onLoad'
            plugin.plugin.onLoad();



            return true;
        }


        return false;
    }

    /**
     * Resets PluginManager, marks it active again, reinitialises the event handler and closes the
     * shared loader. It then requests a garbage collection so classes of the closed loader can be
     * freed. pluginClasses is left as it is. Any exception is printed and false is returned.
     */
    public static boolean unloadPlugins()
    {
        try
        {
            PluginManager.reset();


            // Set active again after the reset
            PluginManager.active = true;
            PluginEventHandler.initialize();


            if (pluginClassLoader != null) {
                pluginClassLoader.close();
            }
            pluginClassLoader = null;
            System.gc();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        return false;
    }

    /**
     * Returns false if unloading fails or an exception occurs, including an interrupted sleep. The
     * one-second wait blocks the calling thread before the native events are fired.
     */
    public static boolean reloadPlugins()
    {
        try
        {
            boolean success = unloadPlugins();
            if(!success) {
                return false;
            }


            // Reload plugins
            loadPlugins(true);


            // Wait 1 sec before invoking the fake connect and spawn events
            Thread.sleep(1000);
            invokeFakeConnectAndSpawnEvents();

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        return false;
    }

    /**
     * Closes the shared loader and clears the class ownership map. If close throws, the error is
     * printed and the map is still cleared.
     */
    public static void reset()
    {
        try
        {
            if (pluginClassLoader != null) {
                pluginClassLoader.close();
            }
            pluginClassLoader = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        pluginClasses.clear();
    }



    /**
     * Keys are matched case-insensitively, so "Name" and "MAIN" both count, and unknown keys are
     * ignored. A non-string value becomes "" and still counts as present: "author: 42" sets author
     * to "" and the check below passes. Only name, main and author are required.
     */
    @SuppressWarnings("unchecked")
    private static boolean parseDefinition(JavaPlugin plugin, String definition)
    {
        if (definition != null && !definition.isEmpty())
        {
            LinkedHashMap<String, Object> definitions = PluginManager.yaml.load(definition);

            for (String s : definitions.keySet())
            {
                Object o = definitions.get(s);

                s = s.toLowerCase();

                if (s.equals("name")) {
                    plugin.name = parseString(o);
                } else if (s.equals("main")) {
                    plugin.main = parseString(o);
                } else if (s.equals("author")) {
                    plugin.author = parseString(o);
                } else if (s.equals("team")) {
                    plugin.team = parseString(o);
                } else if (s.equals("version")) {
                    plugin.version = parseString(o);
                } else if (s.equals("description")) {
                    plugin.description = parseString(o);
                } else if (s.equals("loadorder")) {
                    plugin.loadorder = parseInteger(o);
                } else if (s.equals("license")) {
                    plugin.license = parseString(o);
                } else if (s.equals("website")) {
                    plugin.website = parseString(o);
                } else if (s.equals("contact")) {
                    plugin.contact = parseString(o);
                } else if (s.equals("git")) {
                    plugin.git = parseString(o);
                }


            }

            return (plugin.name != null && plugin.main != null && plugin.author != null);
        }

        return false;
    }

    /**
     * Unlike parseDefinition, this matches only the exact lowercase key "loadorder", and the value
     * must load as an Integer. A quoted "3" therefore gives 0.
     */
    private static int parseLoadOrder(String definition)
    {
        if (definition != null && !definition.isEmpty())
        {
            LinkedHashMap<String, Object> definitions = PluginManager.yaml.load(definition);
            if(definitions.get("loadorder") instanceof Integer i) {
                return i;
            }

            return 0;
        }

        return 0;
    }

    /**
     * The cast is unchecked, so elements that are not strings only fail when they are read as
     * String. Returns null when the key is absent.
     */
    @SuppressWarnings("unchecked")
    private static List<String> parseDependencies(String definition)
    {
        if (definition != null && !definition.isEmpty())
        {
            LinkedHashMap<String, Object> definitions = PluginManager.yaml.load(definition);

            return (List<String>) definitions.get("dependencies");
        }

        return null;
    }

    /**
     * Anything that is not a String, including null, maps to "".
     */
    private static String parseString(Object o)
    {
        if (o instanceof String s) {
            return s;
        }

        return "";
    }

    /**
     * Anything that is not an Integer, including null, maps to 0.
     */
    private static int parseInteger(Object o)
    {
        if (o instanceof Integer i) {
            return i;
        }

        return 0;
    }


    /**
     * Indexes every entry that is neither a directory nor a .class file under its path with a
     * leading slash. For example, resources/plugin.yml is stored as /resources/plugin.yml, with
     * the JarEntry as the value.
     */
    private static void loadResourcesFromJar(JavaPlugin plugin)
    {
        Enumeration<JarEntry> entries = plugin.jarFile.entries();
        while(entries.hasMoreElements())
        {
            JarEntry entry = entries.nextElement();
            String path = entry.getName();

            if(!entry.isDirectory() && !path.endsWith(".class"))
            {
                if(!path.startsWith("/"))
                {
                    path = "/" + path;
                }

                System.out.println(" - " + path);
                plugin.resources.put(path, entry);
            }
        }
    }

    /**
     * Recurses through the folder and skips files that sit directly in it, such as classinfo.txt.
     * Keys are relative to the folder, use forward slashes and start with a slash. For example,
     * folder/resources/a.png becomes /resources/a.png, with the File as the value.
     */
    private static void loadResourcesFromFiles(JavaPlugin plugin, File file)
    {
        if(file.isDirectory())
        {
            File [] files = file.listFiles();

            for(File f : files) {
                loadResourcesFromFiles(plugin, f);
            }
        }
        else
        {
            if(!file.getParentFile().equals(plugin.folder))
            {
                String name = file.getName();
                if(!name.endsWith(".class"))
                {
                    String parentPath = plugin.folder.getPath();
                    String path = file.getPath().substring(parentPath.length()).replace("\\", "/");

                    if(!path.startsWith("/"))
                    {
                        path = "/" + path;
                    }

                    System.out.println(" - FILE - " + path);
                    plugin.resources.put(path, file);
                }
            }
        }
    }


    /**
     * Converts each .class entry to a class name by turning slashes into dots and dropping a
     * leading dot and the six characters of ".class". For example, com/example/Demo.class becomes
     * com.example.Demo.
     */
    private static ArrayList<String> getClassesFromJar(JavaPlugin plugin)
    {
        ArrayList<String> classes = new ArrayList<>();

        Enumeration<JarEntry> entries = plugin.jarFile.entries();
        while(entries.hasMoreElements())
        {
            JarEntry entry = entries.nextElement();
            String path = entry.getName();

            if(path.endsWith(".class"))
            {
                path = path.replace("\\", "/").replace("/", ".");
                path = path.substring((path.startsWith(".") ? 1:0), path.length()-6);

                classes.add(path);

                System.out.println("Found class: " + path);
            }
        }

        return classes;
    }

    /**
     * Builds the same names from files, relative to the plugin folder. For example, /com/x/A.class
     * turns into .com.x.A.class and then com.x.A. Class files directly in the folder are skipped,
     * so classes in the default package are not registered.
     */
    private static ArrayList<String> getClassesFromFiles(JavaPlugin plugin, File file)
    {
        ArrayList<String> classes = new ArrayList<>();

        if(file.isDirectory())
        {
            File [] files = file.listFiles();

            for(File f : files) {
                classes.addAll(getClassesFromFiles(plugin, f));
            }
        }
        else
        {
            if(!file.getParentFile().equals(plugin.folder))
            {
                String name = file.getName();
                if(name.endsWith(".class"))
                {
                    String parentPath = plugin.folder.getPath();
                    String path = file.getPath().substring(parentPath.length()).replace("\\", "/").replace("/", ".");

                    path = path.substring((path.startsWith(".") ? 1:0), path.length()-6);

                    classes.add(path);
                    System.out.println("Found class: " + path);
                }
            }
        }

        return classes;
    }
}
