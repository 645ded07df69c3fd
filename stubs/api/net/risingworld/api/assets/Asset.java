/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.assets;

import net.zenvano.unity.runtime.PluginAssetManager;

/**
 * Each asset registers itself with PluginAssetManager as it is constructed, and keeps the handle
 * that call returns.
 */
public class Asset {

    public enum Source { File, Plugin }

    public enum Type { Texture, Mesh, Model }

    private final Source source;
    private final Type type;
    private final String path, extension, checksum;
    private final int handle;

    public Asset(Source source, Type type, String path, String extension, String checksum) {
        this.source = source;
        this.type = type;
        this.path = path;
        this.extension = extension;
        this.checksum = checksum;
        this.handle = PluginAssetManager.registerAsset(this);
    }

    public Source getSource() { return source; }

    public Type getType() { return type; }

    public String getPath() { return path; }

    public String getExtension() { return extension; }

    public String getChecksum() { return checksum; }

    public int getHandle() { return handle; }
}
