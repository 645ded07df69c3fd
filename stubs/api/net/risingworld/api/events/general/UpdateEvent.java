/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.events.general;

import net.risingworld.api.events.Event;

public class UpdateEvent extends Event {

    public final float tpf;

    public UpdateEvent(float tpf) {
        this.tpf = tpf;
    }
}
