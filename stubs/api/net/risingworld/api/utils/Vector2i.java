/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.utils;

public class Vector2i {

    public int x, y;

    public Vector2i(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
