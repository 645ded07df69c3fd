/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.utils;

public class Vector2f {

    public static final Vector2f ZERO = new Vector2f(0, 0);

    public float x, y;

    public Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
