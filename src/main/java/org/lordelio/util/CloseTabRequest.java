/*
 * Carries one tab id, fixed at construction and read back through its getter.
 */
package org.lordelio.util;

public class CloseTabRequest {

    private final String tabId;

    public CloseTabRequest(String tabId) {
        this.tabId = tabId;
    }

    public String getTabId() {
        return tabId;
    }
}
