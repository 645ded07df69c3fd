/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.assets;

public class MeshAsset extends Asset {

    public MeshAsset(Source source, String path, String extension, String checksum) {
        super(source, Type.Mesh, path, extension, checksum);
    }
}
