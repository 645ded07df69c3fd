/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * addChild sets the child's parent and appends it; IDs count up from 1.
 */
public class UIElement {

    private static int idCounter = 1;

    private final int id = idCounter++;
    private UIElement parent;
    private final List<UIElement> childs = new ArrayList<>();

    public int getID() { return id; }

    public UIElement getParent() { return parent; }

    public List<UIElement> getChilds() { return childs; }

    public void addChild(UIElement child) {
        child.parent = this;
        childs.add(child);
    }
}
