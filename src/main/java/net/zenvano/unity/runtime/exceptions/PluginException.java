/*
 * Unchecked exception for plugin problems; the constructors taking a plugin name prefix the
 * message, so ("MyPlugin", "bad config") yields "MyPlugin: bad config".
 */
package net.zenvano.unity.runtime.exceptions;

/**
 * Thrown to indicate an issue with the plugin itself.
 */
public class PluginException extends RuntimeException {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String plugin, String message) {
        super(plugin + ": " + message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginException(String plugin, String message, Throwable cause) {
        super(plugin + ": " + message, cause);
    }
}
