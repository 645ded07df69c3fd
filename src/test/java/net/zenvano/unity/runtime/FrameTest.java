/*
 * Checks the order that GameHost.frame drives within one frame: due timers first, then
 * UpdateEvent, then LateUpdateEvent, each carrying the frame time as tpf. After
 * PluginManager.reset, neither frames nor events reach any timer or listener.
 */
package net.zenvano.unity.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gamehost.GameHost;
import net.risingworld.api.Timer;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.general.LateUpdateEvent;
import net.risingworld.api.events.general.UpdateEvent;

class FrameTest {

    /**
     * Shared by every callback; the single test asserts on its whole content.
     */
    static final List<String> seen = new ArrayList<>();

    static class Frames implements Listener {
        @EventMethod
        public void onUpdate(UpdateEvent e) { seen.add("update " + e.tpf); }
        @EventMethod
        public void onLate(LateUpdateEvent e) { seen.add("late " + e.tpf); }
    }

    @BeforeAll
    static void start() throws Exception {
        GameHost.start();
    }

    static void timerAndListeners() {
        new Timer(0.5f, 0, 0, () -> seen.add("timer")).start();
        PluginEventHandler.registerEventListener(1, new Frames());
    }

    @Test
    void framesRunTimersThenUpdateThenLateUpdateOnlyWhileActive() throws Exception {
        timerAndListeners();
        GameHost.frame(0.5f);
        // One frame of 0.5 is enough for the timer to fire.
        assertEquals(List.of("timer", "update 0.5", "late 0.5"), seen);
        PluginManager.reset();
        timerAndListeners();
        PluginEventHandler.registerEventListener(1, new EventTest.Hits());
        GameHost.frame(0.5f);
        EventTest.Hit hit = new EventTest.Hit();
        hit.cancel = true;
        // No listener runs after the reset, so even a cancelling handler cannot make the result
        // false, and calls stays 0.
        assertTrue(PluginEventHandler.triggerEvent(hit));
        assertEquals(0, hit.calls);
        // The list still holds only the first frame's three entries.
        assertEquals(3, seen.size());
    }
}
