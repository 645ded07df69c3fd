/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.worldelements;

import java.util.ArrayList;
import java.util.List;

import net.zenvano.unity.runtime.PluginGameObjectManager;

/**
 * setAttachTarget stores the target and passes it to PluginGameObjectManager; a target type of
 * zero counts as not attached.
 */
public class GameObject {

    private static int idCounter = 1;

    private final int id = idCounter++;
    private GameObject parent;
    private final List<GameObject> childs = new ArrayList<>();
    private int attachTargetType;
    private long attachTargetId;

    public int getID() { return id; }

    public GameObject getParent() { return parent; }

    public List<GameObject> getChilds() { return childs; }

    public void addChild(GameObject child) {
        child.parent = this;
        childs.add(child);
    }

    public boolean isAttached() { return attachTargetType != 0; }

    public void setAttachTarget(int type, long id) {
        attachTargetType = type;
        attachTargetId = id;
        updateAttachTarget();
    }

    private void updateAttachTarget() {
        PluginGameObjectManager.updateAttachTarget(this, id, attachTargetType, attachTargetId);
    }
}
