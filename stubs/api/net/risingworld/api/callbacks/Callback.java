/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.callbacks;

public interface Callback<T> {

    void onCall(T result);
}
