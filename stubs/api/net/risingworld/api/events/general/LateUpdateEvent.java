/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.events.general;

import net.risingworld.api.events.Event;

public class LateUpdateEvent extends Event {

    public final float tpf;

    public LateUpdateEvent(float tpf) {
        this.tpf = tpf;
    }
}
