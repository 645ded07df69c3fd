/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.ui;

public class UITextField extends UIElement {
}
