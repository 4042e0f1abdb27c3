package org.lordelio.dispatch;

import org.lordelio.toolkit.WebWindowPeer;

/**
 * Sends paint and window state updates to the browser tabs. The renderer implements it.
 */
public interface PaintDispatcher {

    /**
     * Held while windows move between tabs, so no frame is painted half way.
     */
    Object webPaintLock = new Object();

    void executeWhenTabIsReady(String tabId, Runnable action);

    void notifyRequestUndock(WebWindowPeer peer, boolean undock);

    void notifyWindowDockStateChanged();

    void notifyTabClosed(String tabId);

    void notifyWindowRepaintAll();

    void notifyScreenSizeChanged(String tabId);
}
