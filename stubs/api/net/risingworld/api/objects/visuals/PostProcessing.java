/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.objects.visuals;

public class PostProcessing {

    /** Serialized size, set by the runtime's visuals manager. */
    public static int BYTES;

    public Effect effect;
    public boolean active;
}
