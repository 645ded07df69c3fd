/*
 * Unchecked exception for asset problems; the constructors taking a plugin name prefix the
 * message, so ("MyPlugin", "missing model") yields "MyPlugin: missing model".
 */
package net.zenvano.unity.runtime.exceptions;

/**
 * Thrown to indicate an issue with an asset.
 */
public class AssetException extends RuntimeException {

    public AssetException(String message) {
        super(message);
    }

    public AssetException(String plugin, String message) {
        super(plugin + ": " + message);
    }

    public AssetException(String message, Throwable cause) {
        super(message, cause);
    }

    public AssetException(String plugin, String message, Throwable cause) {
        super(plugin + ": " + message, cause);
    }
}
