/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.ui.style;

public class StyleScale {
}
