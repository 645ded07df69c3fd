/*
 * Runs the runtime's timers through host update frames of 0.375 s each and checks how often each
 * task has run. It covers a task that throws, an initial delay, a repetition limit, endless
 * repeats and pausing, next to a task queued with delay 0.
 */
package net.zenvano.unity.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gamehost.GameHost;
import net.risingworld.api.Timer;

class TimerTest {

    @BeforeAll
    static void start() throws Exception {
        GameHost.start();
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) GameHost.call(PluginManager.class.getName(), "onUpdate", 0.375f);
    }

    @Test
    void timersFollowDelayIntervalRepetitionsAndPause() throws Exception {
        int[] n = new int[5];
        Timer bad = new Timer(0.5f, 0, -1, () -> { throw new IllegalStateException("boom"); });
        Timer delayed = new Timer(0.25f, 0.5f, 0, () -> n[0]++);
        Timer twice = new Timer(0.5f, 0, 1, () -> n[1]++);
        Timer forever = new Timer(0.5f, 0, -1, () -> n[2]++);
        Timer paused = new Timer(0.5f, 0, -1, () -> n[3]++);
        for (Timer t : new Timer[] {bad, delayed, twice, forever, paused}) t.start();
        paused.setPaused(true);
        PluginManager.enqueue(0, () -> n[4]++);
        frames(1);
        // At 0.375 s no timer with a 0.5 interval has fired yet. The delayed timer waits for its
        // 0.5 s initial delay, not its 0.25 interval, so only the queued task has run.
        assertArrayEquals(new int[] {0, 0, 0, 0, 1}, n);
        GameHost.log();
        frames(1);
        assertArrayEquals(new int[] {1, 1, 1, 0, 1}, n);
        assertFalse(bad.isActive() || delayed.isActive());
        assertTrue(String.join("\n", GameHost.log()).contains("PLUGIN ERROR OCCURRED WHILE EXECUTING TIMER"));
        frames(2);
        // At 1.5 s, forever has fired three times. That count only adds up if the 0.25 s left over
        // at 0.75 carries into the next tick. Repetitions 1 gives twice two runs, and then it goes
        // inactive.
        assertArrayEquals(new int[] {1, 2, 3, 0, 1}, n);
        assertFalse(twice.isActive());
        paused.setPaused(false);
        frames(1);
        assertEquals(0, n[3]);
        frames(1);
        assertArrayEquals(new int[] {1, 2, 4, 1, 1}, n);
    }
}
