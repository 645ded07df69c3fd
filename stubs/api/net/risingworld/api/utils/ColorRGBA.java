/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.utils;

public class ColorRGBA {

    public float r, g, b, a;

    public ColorRGBA(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
