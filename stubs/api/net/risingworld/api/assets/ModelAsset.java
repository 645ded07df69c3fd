/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.assets;

public class ModelAsset extends Asset {

    public ModelAsset(Source source, String path, String extension, String checksum) {
        super(source, Type.Model, path, extension, checksum);
    }
}
