/*
 * Exercises PluginEventHandler against the test GameHost, whose log records each call the runtime
 * makes into the game and is emptied by each GameHost.log() call. The nested events and listeners
 * cover cancellation, a @LocalEvent type, a frame event, one listener registered twice, and a
 * throwing handler beside one that does not throw. The handler's methods are static, so a listener
 * that a test leaves registered can remain for the tests that follow.
 */
package net.zenvano.unity.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gamehost.GameHost;
import net.risingworld.api.events.Cancellable;
import net.risingworld.api.events.Event;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.general.UpdateEvent;
import net.zenvano.unity.runtime.utils.LocalEvent;

class EventTest {

    static class Hit extends Event implements Cancellable {
        /**
         * cancel tells Hits what to pass to setCancelled, cancelled is what triggerEvent reads
         * back, and calls counts handler runs.
         */
        boolean cancel, cancelled;
        int calls;
        public boolean isCancelled() { return cancelled; }
        public void setCancelled(boolean c) { cancelled = c; }
    }

    /**
     * Marked local, so registering a listener for it is not announced to the host, as the log
     * assertion shows.
     */
    @LocalEvent
    static class Quiet extends Event {}

    static class Boom extends Event {}

    static class Twice extends Event {
        int calls;
    }

    static class Hits implements Listener {
        @EventMethod
        public void onHit(Hit e) { e.calls++; e.setCancelled(e.cancel); }
    }

    static class Mixed implements Listener {
        @EventMethod
        public void onHit(Hit e) { e.calls++; }
        @EventMethod
        public void onQuiet(Quiet e) {}
        @EventMethod
        public void onUpdate(UpdateEvent e) {}
    }

    static class Once implements Listener {
        @EventMethod
        public void on(Twice e) { e.calls++; }
    }

    static class Thrower implements Listener {
        @EventMethod
        public void on(Boom e) { throw new IllegalStateException("boom"); }
    }

    static class Counter implements Listener {
        int calls;
        @EventMethod
        public void on(Boom e) { calls++; }
    }

    @BeforeAll
    static void start() throws Exception {
        GameHost.start();
    }

    static String log() {
        return String.join("\n", GameHost.log());
    }

    @Test
    void listenersRegisterTriggerAndUnregister() {
        Hits hits = new Hits();
        Mixed mixed = new Mixed();
        assertFalse(PluginEventHandler.requiresUpdateEvent());
        // Drains earlier entries so the next assertion sees only the registrations.
        GameHost.log();
        PluginEventHandler.registerEventListener(1, hits);
        PluginEventHandler.registerEventListener(2, mixed);
        // Hit is announced only for the first listener that handles it, and Quiet is not announced
        // at all.
        assertEquals("host: onRegisterEvent " + Hit.class.getName() + "\nhost: onRegisterEvent " + UpdateEvent.class.getName(), log());
        assertTrue(PluginEventHandler.hasEvent(Quiet.class));
        assertTrue(PluginEventHandler.requiresUpdateEvent());
        Hit hit = new Hit();
        // Both listeners run, giving 2 calls, and true means that no handler cancelled the event.
        assertTrue(PluginEventHandler.triggerEvent(hit));
        assertEquals(2, hit.calls);
        hit.cancel = true;
        // Hits now sets cancelled, so triggerEvent reports false.
        assertFalse(PluginEventHandler.triggerEvent(hit));
        PluginEventHandler.unregisterEventListener(1, hits);
        // Mixed still handles Hit, so the event stays known until its last listener leaves.
        assertTrue(PluginEventHandler.hasEvent(Hit.class));
        PluginEventHandler.unregisterEventListener(2, mixed);
        assertFalse(PluginEventHandler.hasEvent(Hit.class));
        assertFalse(PluginEventHandler.hasEvent(Quiet.class));
    }

    @Test
    void sameListenerTwiceIsCalledOnce() {
        Once once = new Once();
        PluginEventHandler.registerEventListener(1, once);
        PluginEventHandler.registerEventListener(1, once);
        Twice e = new Twice();
        // The duplicate registration must not add a second call.
        PluginEventHandler.triggerEvent(e);
        assertEquals(1, e.calls);
    }

    @Test
    void throwingHandlerIsCountedAndReported() {
        JavaPlugin plugin = new JavaPlugin();
        plugin.name = "bad";
        PluginManager.addPlugin(plugin);
        Counter counter = new Counter();
        // Both listeners belong to one plugin, so the thrower's failure must not keep Counter from
        // running.
        PluginEventHandler.registerEventListener(plugin.id, new Thrower());
        PluginEventHandler.registerEventListener(plugin.id, counter);
        GameHost.log();
        for (int i = 1; i <= 3; i++) {
            assertTrue(PluginEventHandler.triggerEvent(new Boom()));
            String log = log();
            assertEquals(i, plugin.errors);
            assertEquals(i, counter.calls);
            assertTrue(log.contains("sendAdminMessage 16711680 EXCEPTION OCCURRED IN PLUGIN 'bad'") && log.contains("IllegalStateException: boom"), log);
            // Each failure raises plugin.errors and sends an admin message (16711680 is 0xFF0000
            // in decimal); only the third failure also reaches handleError.
            assertEquals(i == 3, log.contains("host: handleError"));
        }
    }
}
