/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.objects.visuals;

public class Effect {

    public enum Mode { Low, High }

    public float intensity;
    public int samples;
    public boolean enabled;
    public byte quality;
    public short steps;
    public Mode mode;
}
