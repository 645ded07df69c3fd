/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.utils;

public class Vector3f {

    public static final Vector3f ZERO = new Vector3f(0, 0, 0);

    public float x, y, z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
