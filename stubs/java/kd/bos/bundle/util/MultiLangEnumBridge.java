/*
 * Stand-in for the outside platform: the localized name of an enum constant; its default text (see
 * ResManager).
 */
package kd.bos.bundle.util;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String group;

    public MultiLangEnumBridge(String text, String resourceId, String group) {
        this.text = text;
        this.resourceId = resourceId;
        this.group = group;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, group);
    }
}
