package org.lordelio.util;

import java.awt.Rectangle;

/**
 * A queued request to undock a window into a tab. The time is in milliseconds read off
 * System.nanoTime.
 */
public class UndockRequest {

    private final String tabId;
    /**
     * The Rectangle is stored and returned without a copy, so changing it later changes this
     * request.
     */
    private final Rectangle bounds;
    private final long timeNano;
    private final boolean hidden;

    public UndockRequest(String tabId, Rectangle bounds, long timeNano, boolean hidden) {
        this.tabId = tabId;
        this.bounds = bounds;
        this.timeNano = timeNano;
        this.hidden = hidden;
    }

    public String getTabId() {
        return tabId;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public long getTimeNano() {
        return timeNano;
    }

    public boolean isHidden() {
        return hidden;
    }
}
