/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api;

import net.zenvano.unity.runtime.PluginTimerManager;

/**
 * Keeps a timer's settings and state; start marks it active and hands it to PluginTimerManager,
 * and kill clears the flag and removes it there.
 */
public class Timer {

    private static int idCounter = 1;

    private final int id = idCounter++;
    private float interval, initialDelay, tick;
    private int repetitions;
    private Runnable task;
    private boolean active, paused;

    public Timer(float interval, float initialDelay, int repetitions, Runnable task) {
        this.interval = interval;
        this.initialDelay = initialDelay;
        this.repetitions = repetitions;
        this.task = task;
    }

    public void start() {
        active = true;
        PluginTimerManager.addTimer(this);
    }

    public void kill() {
        active = false;
        PluginTimerManager.removeTimer(this);
    }

    public int getID() { return id; }

    public boolean isActive() { return active; }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    public float getInterval() { return interval; }

    public float getInitialDelay() { return initialDelay; }

    public void setInitialDelay(float initialDelay) { this.initialDelay = initialDelay; }

    public float getTick() { return tick; }

    public void setTick(float tick) { this.tick = tick; }

    public int getRepetitions() { return repetitions; }

    public void setRepetitions(int repetitions) { this.repetitions = repetitions; }

    public Runnable getTask() { return task; }
}
