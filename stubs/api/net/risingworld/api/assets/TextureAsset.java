/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.assets;

public class TextureAsset extends Asset {

    public TextureAsset(Source source, String path, String extension, String checksum) {
        super(source, Type.Texture, path, extension, checksum);
    }
}
