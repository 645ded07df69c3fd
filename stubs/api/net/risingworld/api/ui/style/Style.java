/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.ui.style;

public class Style {

    /** Serialized size, set by the runtime's UI manager. */
    public static int BYTES;

    public StyleLength width;
    public StyleFloat opacity;
    public StyleColor color;
    public StyleEnum display;
    public StyleTransformOrigin transformOrigin;
    public StyleTranslate translate;
    public StyleScale scale;
    public StyleImage backgroundImage;
}
