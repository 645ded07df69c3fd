/*
 * Holds one loaded plugin's metadata and runtime state: its numeric id, the API Plugin instance,
 * descriptive fields, load order, an error count, dependencies, and the file, folder, jar and
 * resource map it came from. Each instance takes the next id from a static counter when
 * constructed, and toString formats the set fields as a multi-line summary.
 */
package net.zenvano.unity.runtime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.JarFile;

import net.risingworld.api.Plugin;

/**
 * This class represents a plugin in the Java framework
 */
public final class JavaPlugin {
    
    /**
     * Counter shared by all instances, starting at 1; each construction consumes one value, so ids
     * increase in creation order.
     */
    private static int id_counter = 1;
    
    public final int id;
    public Plugin plugin;
    public String name, main, version, author, team, description, license, website, contact, git;
    public int loadorder;
    /**
     * Incremented by PluginEventHandler.triggerEvent each time one of this plugin's handlers
     * throws, and compared there against the plugin error threshold.
     */
    public int errors = 0;
    
    /**
     * Stays null until assigned, so readers must handle null and not only an empty list.
     */
    public ArrayList<File> dependencies = null;
    
    protected File file, folder;
    protected JarFile jarFile;
    protected HashMap<String, Object> resources = new HashMap<>();
    
    /**
     * Protected constructor, so instances come only from this package or subclasses.
     */
    protected JavaPlugin() {
        id = id_counter++;
    }
    
    @Override
    public String toString() {
        // Name is always written, printing "null" if unset; a load order of 0 is omitted; the git
        // line gets no trailing newline.
        StringBuilder sb = new StringBuilder();
        sb.append("* Plugin: ").append(name).append("\n");
        if (version != null) sb.append("* Version: ").append(version).append("\n");
        if (loadorder != 0) sb.append("* Load Order: ").append(loadorder).append("\n");
        if (author != null) sb.append("* Author: ").append(author).append("\n");
        if (team != null) sb.append("* Team: ").append(team).append("\n");
        if (description != null) sb.append("* Description: ").append(description).append("\n");
        if (license != null) sb.append("* License: ").append(license).append("\n");
        if (website != null) sb.append("* Website: ").append(website).append("\n");
        if (contact != null) sb.append("* Contact: ").append(contact).append("\n");
        if (git != null) sb.append("* GIT: ").append(git);
        return sb.toString();
    }
    
}
