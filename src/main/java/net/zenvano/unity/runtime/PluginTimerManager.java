package net.zenvano.unity.runtime;

import java.util.concurrent.ConcurrentHashMap;

import net.zenvano.unity.runtime.utils.InternalUtils;
import net.risingworld.api.Timer;

/**
 * Timers keyed by ID. Adding a timer whose ID is already present replaces the earlier one.
 */
public final class PluginTimerManager {
	
    private static final ConcurrentHashMap<Integer, Timer> timers = new ConcurrentHashMap<>(5, 0.9f, 1);
	
    /**
     * Adds a timer to the TimerManager
     * @param timer The timer to add
     */
	public static void addTimer(Timer timer) {
		timers.put(timer.getID(), timer);
	}
	
	/**
	 * Removes the timer with the given ID from the manager.
	 * @param id The ID of the timer to remove
	 */
	public static void removeTimer(int id) {
		timers.remove(id);
	}
	
	/**
	 * Removes the given timer from the manager.
	 * @param timer The Timer to remove
	 */
	public static void removeTimer(Timer timer) {
		timers.remove(timer.getID());
	}
	
	/**
	 * Returns if a timer with the given ID exists
	 * @param id The ID to check
	 * @return If the timer exists or not
	 */
	public static boolean timerExists(int id) {
		return timers.containsKey(id);
	}
	
	/**
	 * Returns the timer with the given ID
	 * @param id The ID of the Timer
	 * @return The timer
	 */
	public static Timer getTimer(int id) {
		return timers.get(id);
	}
	
	public static void removeAllTimers(){
		timers.clear();
	}
	
	protected static void reset(){
		removeAllTimers();
	}
	
	/**
	 * Advances every active, unpaused timer by tpf. Iterating the ConcurrentHashMap lets tasks add
	 * or remove timers during the loop.
	 */
	protected static void update(float tpf){
		try{
            if(!timers.isEmpty()){
                for(Timer timer : timers.values()) {
                    try{
                        if(timer.isActive() && !timer.isPaused()){
                            float delay = timer.getInitialDelay();
                            if(delay > 0.0f) {
                                // The initial delay counts down first. Delay 0.1 with tpf 0.25
                                // reaches -0.15, so the delay is cleared and the timer fires this
                                // same frame.
                                if((delay -= tpf) > 0.0f) {
                                    timer.setInitialDelay(delay);
                                    continue;
                                }else {
                                    timer.setInitialDelay(0.0f);
                                    timer.setTick(timer.getInterval());	//set tick to interval, ensuring that the timer will be executed immediately
                                }
                            }

                            float tick = timer.getTick();
                            // A timer runs at most once per call. Interval 1.0, tick 0.9, tpf 0.25
                            // gives 1.15, so it runs and keeps 0.15.
                            if((tick += tpf) >= timer.getInterval()) {
                                timer.setTick(tick - timer.getInterval());	//make sure to carry the difference to the next run
                                Runnable task = timer.getTask();
                                if(task != null) {
                                    task.run();
                                }
                                // Positive repetitions count down, zero means this was the last
                                // run, and a negative count repeats forever.
                                if(timer.getRepetitions() > 0){
                                    timer.setRepetitions(timer.getRepetitions()-1);
                                }else if(timer.getRepetitions() == 0){
                                    timer.kill();
                                }
                            }else {
                                timer.setTick(tick);
                            }
                        }
                    }catch(Exception e){
                        // The cause is reported when present. The failing timer is killed, admins
                        // are told, and the remaining timers still run.
                        Throwable exception = ((e.getCause() == null) ? e : e.getCause());
                        final String stacktrace = InternalUtils.GeneralUtils.stackTraceToString(exception);
                        PluginManager.sendAdminMessage(0xCC0000, "PLUGIN ERROR OCCURRED WHILE EXECUTING TIMER");
                        PluginManager.sendAdminMessage(0xCC0000, "-> "+stacktrace);
                        System.err.println("\nPLUGIN EXCEPTION ----> \n"+stacktrace);
                        System.out.println("##Exception: "+exception.getMessage());
                        System.out.println("##Exception: "+exception);
                        timer.kill();
                    }
                }
            }
        }catch(Exception e){e.printStackTrace();}
	}
	
}
