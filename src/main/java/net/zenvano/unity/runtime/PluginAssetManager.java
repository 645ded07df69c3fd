/*
 * Static bridge that passes assets to and from native code through their integer handles. The two
 * public wrappers are static synchronized, so registration and disposal are serialized on the
 * class lock; the other native lookups are called directly with no lock.
 */
package net.zenvano.unity.runtime;

import net.risingworld.api.assets.Asset;

public final class PluginAssetManager {
    
    public static final int SYNC_TIMEOUT = 10000;
    
    
    /**
     * Flattens the asset into enum ordinals and strings for the native call, so reordering the
     * source or type enum constants changes the numbers sent.
     */
    public static synchronized int registerAsset(Asset asset) {
        return registerAsset(
                asset.getSource().ordinal(),
                asset.getType().ordinal(),
                asset,
                asset.getPath(),
                asset.getExtension(),
                asset.getChecksum()
        );
    }
    
    private static native int registerAsset(int source, int type, Asset asset, String path, String extension, String checksum);
    
    /**
     * A null asset returns false without reaching native code; otherwise the asset's handle is
     * what gets disposed.
     */
    public static synchronized boolean disposeAsset(Asset asset) {
        if (asset == null) return false;
        return disposeAsset(asset.getHandle());
    }
    
    private static native boolean disposeAsset(int handle);
    
    public static native Asset getAsset(int handle);
    
    public static native String[] getAllAssetNamesInAssetBundle(int assetID, int type);
    
    public static native void refreshAsset(int assetID);
    
    public static native byte[] getTextAssetBytesFromAssetBundle(int assetID, String textAssetName, int type);
    
    public static native String getTextAssetTextFromAssetBundle(int assetID, String textAssetName, int type);
    
    private static void initialize() {
        
    }
    
}
