/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api;

import net.risingworld.api.events.Listener;
import net.zenvano.unity.runtime.PluginEventHandler;

public abstract class Plugin {

    /** Set by the runtime's loader after construction. */
    private int id;

    public abstract void onLoad();

    public abstract void onEnable();

    public abstract void onDisable();

    public void registerEventListener(Listener listener) {
        PluginEventHandler.registerEventListener(id, listener);
    }
}
