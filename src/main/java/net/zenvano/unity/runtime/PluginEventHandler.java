/*
 * Routes events to plugin listener methods. Registration scans a listener by reflection for public
 * one-argument methods whose parameter is an Event subtype and that carry @EventMethod, and stores
 * one Handler per method under that event class. triggerEvent looks up the event's exact runtime
 * class and invokes each stored handler in order. Exceptions are counted per plugin and reported,
 * and the error handler runs once the threshold is reached. The first registration of an event
 * class is reported to native code unless that class is marked LocalEvent.
 */
package net.zenvano.unity.runtime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zenvano.unity.runtime.utils.InternalUtils;
import net.zenvano.unity.runtime.utils.LocalEvent;
import net.risingworld.api.events.Cancellable;
import net.risingworld.api.events.Event;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.Threading;
import net.risingworld.api.events.general.UpdateEvent;

public class PluginEventHandler {
    
    /**
     * Keyed by exact event class, and triggerEvent looks up event.getClass(), so a handler for a
     * superclass is not called for subclass events; the copy-on-write lists let triggerEvent
     * iterate while registration changes them.
     */
    private static HashMap<Class, CopyOnWriteArrayList<Handler>> eventMap = new HashMap<>();
    
    /**
     * Set on the first UpdateEvent registration; unregistering does not clear it, only reset does.
     */
    private static boolean requiresUpdateEvent = false;
    /**
     * Counted before each invocation, including ones that throw; reset leaves it unchanged.
     */
    private static int numberOfTriggeredEvents = 0;
    
    
    protected static void initialize() {
        System.out.println("Initialize event handler ("+Listener.class.getName()+")");
    }
    
    /**
     * Register all EventHandlerMethods of a listener
     * @param pluginID
     * @param listener 
     */
    @SuppressWarnings("unchecked")
    public static synchronized void registerEventListener(int pluginID, Listener listener) {
        try {
            System.out.println("API: REGISTER LISTENER "+ listener.getClass());
            // getMethods returns only public methods, inherited ones included, so non-public
            // handler methods are never found.
            Method [] methods = listener.getClass().getMethods();
            for (Method method : methods) {
                if (method.getParameterCount() != 1) continue;
                Class[] parameter = method.getParameterTypes();
                if (parameter.length != 1 || parameter[0] == null) continue;
                Class eventClass = parameter[0];
                // Accepts Event itself or any subtype as the parameter type.
                if (!Event.class.isAssignableFrom(eventClass)) continue;
                if (method.isAnnotationPresent(EventMethod.class)) {
                    EventMethod annotation = method.getAnnotation(EventMethod.class);
                    if (eventMap.containsKey(eventClass)) {
                        CopyOnWriteArrayList<Handler> listeners = eventMap.get(eventClass);
                        boolean contains = false;
                        for (int i=0; i < listeners.size(); i++) {
                            Handler handler = listeners.get(i);
                            if (handler == null) continue;
                            // A handler counts as a duplicate only when plugin id, listener
                            // instance and method all match, so registering the same listener
                            // twice adds no second call. Methods are compared with equals, since
                            // getMethods returns new Method objects on each call.
                            if (handler.pluginID == pluginID && handler.listener == listener && handler.method.equals(method)) {
                                contains = true;
                                break;
                            }
                        }
                        // The annotation value chooses the Threading mode that triggerEvent later
                        // switches on.
                        if (!contains) listeners.add(new Handler(pluginID, listener, method, annotation.value()));
                    } else {
                        CopyOnWriteArrayList<Handler> listeners = new CopyOnWriteArrayList<>();
                        listeners.add(new Handler(pluginID, listener, method, annotation.value()));
                        eventMap.put(eventClass, listeners);
                        System.out.println("    -> Event: " + eventClass.getName());
                        // Native side is told only when a class gets a new list; if unregistering
                        // empties and removes the list, a later registration reports the class
                        // again.
                        if (!eventClass.isAnnotationPresent(LocalEvent.class)) onRegisterEvent(eventClass.getName());
                        if (eventClass == UpdateEvent.class) requiresUpdateEvent = true;
                    }
                    
                } else if (!method.getName().equals("triggerEvent")){
                    JavaPlugin plugin = PluginManager.getPlugin(pluginID);
                    final String name;
                    // Falls back to the numeric id when no plugin is known for it.
                    if (plugin == null) name = String.valueOf(pluginID);
                    else name = plugin.name;
                    System.err.println("Plugin "+ name +": Missing @EventMethod annotation for method " + method.getName());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes all EventHandlerMethods of a listener
     * @param pluginID
     * @param listener
     */
    @SuppressWarnings("unchecked")
    public static synchronized void unregisterEventListener(int pluginID, Listener listener) {
        // Unlike registration, matching ignores the plugin id and uses only listener instance and
        // method.
        try {
            System.out.println("API: UNREGISTER LISTENER "+ listener.getClass().getSimpleName());
            Method [] methods = listener.getClass().getMethods();
            for (Method method : methods) {
                if (method.getParameterCount() != 1) continue;
                if (!method.isAnnotationPresent(EventMethod.class)) continue;
                Class[] parameter = method.getParameterTypes();
                if (parameter.length != 1 || parameter[0] == null) continue;
                Class eventClass = parameter[0];
                if (!Event.class.isAssignableFrom(eventClass) || !eventMap.containsKey(eventClass)) {
                    continue;
                }
                // Matches are collected first and removed in one call rather than during the index
                // loop.
                ArrayList<Handler> handlersToRemove = new ArrayList<>();
                CopyOnWriteArrayList<Handler> listeners = eventMap.get(eventClass);
                for (int i=0; i < listeners.size(); i++) {
                    Handler handler = listeners.get(i);
                    if (handler == null) continue;
                    if (handler.listener == listener && handler.method.equals(method)) handlersToRemove.add(handler);
                }
                if (!handlersToRemove.isEmpty()) {
                    listeners.removeAll(handlersToRemove);
                    if (listeners.isEmpty()) {
                        // Dropping the empty entry makes hasEvent return false again;
                        // requiresUpdateEvent is unaffected.
                        eventMap.remove(eventClass);
                        System.out.println("  - no more listeners for event " + eventClass.getSimpleName());
                    } 
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Trigger an event
     * @param event
     * @return false if the event was cancelled, true otherwise
     */
    public static boolean triggerEvent(Event event) {
        // While the manager is inactive, no handler runs and the event is reported as not
        // cancelled.
        if (!PluginManager.isActive()) return true; // stop event handling
        CopyOnWriteArrayList<Handler> listeners = eventMap.get(event.getClass());
        if (listeners != null) {
            for (int i=0; i < listeners.size(); i++) {
                Handler handler = listeners.get(i);
                if (handler != null) {
                    try {
                        // Async handlers are invoked without locking; any other mode locks on the
                        // Handler, so one handler never runs on two threads at once.
                        switch (handler.threading) {
                            case Async -> {
                                numberOfTriggeredEvents++;
                                handler.method.invoke(handler.listener, event);
                            }
                            default -> {
                                synchronized (handler) {
                                    numberOfTriggeredEvents++;
                                    handler.method.invoke(handler.listener, event);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // something went wrong. Check the corresponding plugin and print the exception
                        JavaPlugin plugin = PluginManager.getPlugin(handler.pluginID);
                        if (plugin != null) {
                            plugin.errors++;
                            // Method.invoke wraps a handler's exception in its cause, so the cause
                            // is unwrapped to show the plugin's own stack trace.
                            Throwable exception = e.getCause() == null ? e : e.getCause();
                            String stacktrace = InternalUtils.GeneralUtils.stackTraceToString(exception);
                            System.err.println("\nPLUGIN EXCEPTION ("+ plugin.name +", "+ plugin.version +", "+ plugin.author +") ----> \n"+ stacktrace);
                            PluginManager.sendAdminMessage(0xFF0000, "EXCEPTION OCCURRED IN PLUGIN '"+ plugin.name +"' (AUTHOR: "+ plugin.author +") \n-> "+ stacktrace);
                            // errors is cumulative and never lowered here, so with a threshold of
                            // 3 the third failure and every later one call handleError.
                            if (plugin.errors >= PluginManager.getPluginErrorThreshold()) {
                                // error limit is reached. Build an error report
                                String msg = "An exception was caused by a plugin! \nPlugin: "+ plugin.name +"  (v"+ plugin.version +") \n     Creator: "+ plugin.author +" \n     Contact: "+ plugin.contact +" \n     Website: "+ plugin.website +"\n\n-> "+ stacktrace;
                                PluginManager.handleError(msg);
                            }
                        } else e.printStackTrace();
                    }
                }
            }
            // check for cancellable events
            if (event instanceof Cancellable) return !((Cancellable)event).isCancelled();
        }
        return true;
    }
    
    /**
     * Get if the event has registered listeners
     * @param eventClass
     * @return 
     */
    public static boolean hasEvent(Class eventClass) {
        return eventMap.containsKey(eventClass);
    }
    
    /**
     * Get if the update event should be triggered
     * @return 
     */
    public static boolean requiresUpdateEvent() {
        return requiresUpdateEvent;
    }
    
    /**
     * Get the number of events triggered by this handler
     * @return 
     */
    public static int getNumberOfTriggeredEvents() {
        return numberOfTriggeredEvents;
    }

    /**
     * Reset the event maps
     */
    public static void reset() {
        // Clears registrations without notifying native code and without resetting the
        // triggered-event count.
        eventMap.clear();
        requiresUpdateEvent = false;
    }
    
    /**
     * Registers the event with the native side.
     * @param eventName
     */
    private static native void onRegisterEvent(String eventName);
    
    /**
     * One registered listener method, with its owning plugin id and threading mode; also used as
     * the lock for non-Async invocations.
     */
    private static class Handler {
        public int pluginID;
        public Object listener;
        public Method method;
        public Threading threading;
        
        public Handler(int pluginID, Object listener, Method method, Threading threading) {
            this.pluginID = pluginID;
            this.listener = listener;
            this.method = method;
            this.threading = threading;
            try {
                // Lets public methods of non-public listener classes be invoked; if this is
                // refused, only a warning is printed and the handler is still stored.
                this.method.setAccessible(true);
            } catch (java.lang.SecurityException e) {
                if (!this.method.canAccess(listener)) System.err.println("Unable to make event method accessible");
            }
        }

    }
    
}
