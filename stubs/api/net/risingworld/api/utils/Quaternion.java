/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.utils;

public class Quaternion {

    public static final Quaternion ZERO = new Quaternion(0, 0, 0, 0);

    public float x, y, z, w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
