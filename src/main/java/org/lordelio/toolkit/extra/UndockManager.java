/*
 * Moves windows between browser tabs: undocking a window into its own tab, docking it back into a
 * parent or forced tab, and closing tabs left by undocked windows. Undock and close-tab requests
 * that cannot be done yet are stored per window and retried by two single-threaded schedulers
 * started in the constructor. Undock requests expire after a configured time, and auto undock is
 * then switched off. Each dock or undock first changes the window configs while holding the paint
 * lock, for the main window and for the child windows that move with it. Frontend bounds and tab
 * notifications are then posted to the Swing event thread.
 */
package org.lordelio.toolkit.extra;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.lordelio.dispatch.PaintDispatcher;
import org.lordelio.settings.AppProp;
import org.lordelio.settings.AppSettings;
import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.WebWindowConfig;
import org.lordelio.toolkit.WebWindowPeer;
import org.lordelio.toolkit.util.ToolkitUtil;
import org.lordelio.toolkit.util.Util;
import org.lordelio.util.AppLogger;
import org.lordelio.util.CloseTabRequest;
import org.lordelio.util.NamedThreadFactory;
import org.lordelio.util.UndockRequest;

public class UndockManager  {

    /**
     * Read once when the class loads, in milliseconds, and compared against request ages in the
     * undock checker.
     */
    private static final long UNDOCK_REQUEST_EXPIRATION = AppProp.getLong(AppSettings.UNDOCK_REQUEST_EXPIRATION);

    /**
     * Keyed weakly by window, so a window that is no longer referenced drops its pending request,
     * and each window holds at most one request.
     */
    private Map<Window, UndockRequest> undockRequests = new WeakHashMap<>();
    private Map<Window, CloseTabRequest> closeTabRequests = new WeakHashMap<>();

    private ScheduledExecutorService undockChecker;
    private ScheduledExecutorService closeTabChecker;

    /**
     * Created lazily on first getInstance, which also starts both checker schedulers through the
     * constructor.
     */
    private static UndockManager INSTANCE;

    public static UndockManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UndockManager();
        }
        return INSTANCE;
    }

    private UndockManager() {
        this.initUndockChecker();
        this.initCloseTabChecker();
    }

    /**
     * Scheduled undock checker
     */
    private void initUndockChecker() {
        Runnable undockCheckerTask = () -> {
            try {
                // The checker thread and callers of registerUndockRequest share this map, so all
                // access holds its lock. The paint lock is taken first, as dockWindow and tryUndock
                // take it before the map's lock.
                synchronized (PaintDispatcher.webPaintLock) {
                    synchronized (this.undockRequests) {
                        Iterator<Map.Entry<Window, UndockRequest>> it = this.undockRequests.entrySet().iterator();
                        // Milliseconds from the monotonic nanoTime clock, so changes to the wall
                        // clock do not shift expiry.
                        long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        while (it.hasNext()) {
                            Map.Entry<Window, UndockRequest> entry = it.next();
                            UndockRequest request = entry.getValue();

                            // For example, with now 10000, a stored time of 6000 and an expiration
                            // of 3000, the age of 4000 exceeds the limit, so the request is
                            // dropped.
                            if (entry.getValue() != null && now - request.getTimeNano() > UNDOCK_REQUEST_EXPIRATION) {
                                // request expired, cancel auto undock for this window
                                Window win = entry.getKey();
                                // The config may be null, and in that case the entry is still
                                // removed.
                                WebWindowConfig config = WindowManager.getInstance().getOrCreateWindowConfig(win);
                                if (config != null) {
                                    config.setShouldAutoUndock(false);
                                }
                                it.remove();
                                continue;
                            }

                            // tryUndock returns false while the target tab does not exist yet,
                            // which keeps the entry for the next tick until it succeeds or
                            // expires.
                            if (tryUndock(entry.getKey(), request)) {
                                it.remove();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.error("Failed to check undock requests!", e);
            }
        };

        // The same value serves as the initial delay and as the gap between the end of one run and
        // the start of the next.
        long undockCheckerInterval = AppProp.getLong(AppSettings.UNDOCK_CHECKER_INTERVAL_MILLIS);
        this.getUndockChecker().scheduleWithFixedDelay(undockCheckerTask, undockCheckerInterval, undockCheckerInterval, TimeUnit.MILLISECONDS);
    }

    private void initCloseTabChecker() {
        Runnable closeTabCheckerTask = () -> {
            try {
                synchronized (this.closeTabRequests) {
                    Iterator<Map.Entry<Window, CloseTabRequest>> it = this.closeTabRequests.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Window, CloseTabRequest> entry = it.next();
                        CloseTabRequest request = entry.getValue();
                        String tabId = request.getTabId();

                        // A request stays in the map and is retried each tick until some other tab
                        // is connected.
                        if (this.checkCanCloseTab(tabId)) {
                            closeTab(tabId);
                            it.remove();
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.error("Failed to check close tab requests!", e);
            }
        };

        long closeTabCheckerInterval = AppProp.getLong(AppSettings.CLOSE_TAB_CHECKER_INTERVAL_MILLIS);
        this.getCloseTabChecker().scheduleWithFixedDelay(closeTabCheckerTask, closeTabCheckerInterval, closeTabCheckerInterval, TimeUnit.MILLISECONDS);
    }

    /*********** Docking ***********/

    /**
     * Docks an undocked window. Either to preserved parent tab, or to a forced tab.
     *
     * @param forceTabId tab id to use to force docking.
     * @param force      true if the parent tab should be forced
     */
    public boolean dockWindow(Window win, Integer posX, Integer posY, String forceTabId, boolean force) {
        // The paint lock is held over the whole config update, so painting never sees a
        // half-docked group of windows.
        synchronized (PaintDispatcher.webPaintLock) {
            WindowManager winManager = WindowManager.getInstance();

            WebWindowConfig config = winManager.getOrCreateWindowConfig(win);
            if (config == null) {
                return false;
            }
            // With force the caller's tab wins, otherwise the tab the window was undocked from.
            String targetTab = force ? forceTabId : config.getParentTabId();

            // if there is no target tab or it does not exist, do nothing
            if (targetTab == null || !Util.getWebToolkit().screenTabExists(targetTab)) {
                return false;
            }

            if (force) {
                // A manual forced dock cancels any pending auto undock, so the checker cannot
                // undock the window again.
                removeUndockRequest(win);
                config.setShouldAutoUndock(false);
            }

            // Every other window in the main window's current tab follows it into the target tab.
            List<Window> tabWindows = winManager.getWindowsForTab(config.getTabId());
            tabWindows.forEach(ch -> {
                if (ch == win) {
                    return; // no need to adjust main window.
                }

                WebWindowConfig chConfig = winManager.getOrCreateWindowConfig(ch);
                chConfig.setUndocked(false);
                chConfig.setShouldAutoUndock(false);
                chConfig.setTabId(targetTab);

                // move the child window appropriately to  the main window
                int diffX = ch.getX() - win.getX();
                // Offsets keep the layout: with win at (100,100), a child at (130,150) and pos
                // (10,20), the child lands at (40,70).
                int diffY = ch.getY() - win.getY();

                // Frontend updates are posted to the event thread, while the configs above have
                // already changed under the lock.
                SwingUtilities.invokeLater(() -> {
                    Util.onWindowTabIdChanged(ch, targetTab);
                    Util.setAndTranslateFrontendWindowBounds(ch, new Rectangle(posX + diffX, posY + diffY, ch.getWidth(), ch.getHeight()));
                });
            });

            // dock main window - must be done at the end
            config.setUndocked(false);
            // The main window's config changes last, after all child windows have been moved off
            // its current tab.
            config.setTabId(targetTab);

            SwingUtilities.invokeLater(() -> {
                Util.onWindowTabIdChanged(win, targetTab);
                Util.setAndTranslateFrontendWindowBounds(win, new Rectangle(posX, posY, win.getWidth(), win.getHeight()));
                this.onDockStateChanged(win);
            });

            // True means the configs changed, and the actual repositioning happens later on the
            // event thread.
            return true;
        }
    }

    /**
     * Registers an undock request.
     */
    public void registerUndockRequest(Window win, String tabId, Rectangle bounds, boolean hidden) {
        synchronized (this.undockRequests) {
            if (this.undockRequests.containsKey(win)) {
                this.undockRequests.remove(win);
            }
            // A new request replaces any earlier one for the window and restarts its expiry time.
            this.undockRequests.put(win, new UndockRequest(tabId, bounds, TimeUnit.NANOSECONDS.toMillis(System.nanoTime()), hidden));
        }
    }

    /**
     * Remove undock request for this window. Used when a window is manually docked, which effectively cancels pending auto undock requests.
     */
    private void removeUndockRequest(Window win) {
        synchronized (this.undockRequests) {
            this.undockRequests.remove(win);
        }
    }

    /**
     * Undocks the window if the requested tab exists. If not, returns false.
     *
     * @param request the undock request.
     * @return true if successfully undocked
     */
    private boolean tryUndock(Window win, UndockRequest request) {
        synchronized (PaintDispatcher.webPaintLock) {
            // A false result keeps the request queued, so it is only removed when it expires.
            if (win == null || request.getTabId() == null) {
                return false;
            }

            // wait until the window is connected to tab before undocking
            if (Util.getWebToolkit().screenTabExists(request.getTabId())) {
                WindowManager winManager = WindowManager.getInstance();

                WebWindowConfig config = winManager.getOrCreateWindowConfig(win);
                if (config == null) {
                    return false;
                }

                // By default the window's current tab becomes the parent it docks back to later.
                String tab = config.getTabId();
                // hidden request keeps the already set parent tab id
                if (request.isHidden()) {
                    tab = config.getParentTabId();
                }
                String newParentTab = tab;

                // window may have no tab id yet
                if (config.getTabId() != null) {
                    // Child windows docked to this window in its current tab move to the new tab
                    // as docked windows, keeping the same parent.
                    List<Window> children = winManager.findDockedChildWindows(win, config.getTabId());
                    children.forEach(ch -> {
                        WebWindowConfig chConfig = winManager.getOrCreateWindowConfig(ch);
                        chConfig.setUndocked(false);
                        chConfig.setShouldAutoUndock(false);
                        chConfig.setParentTabId(newParentTab);
                        chConfig.setTabId(request.getTabId());

                        // move the window appropriately from the backend
                        int diffX = ch.getX() - win.getX();
                        // The offset from the main window becomes the child's position: a child at
                        // (130,150) next to win at (100,100) ends up at (30,50).
                        int diffY = ch.getY() - win.getY();

                        SwingUtilities.invokeLater(() -> {
                            Util.onWindowTabIdChanged(ch, request.getTabId());
                            Util.setAndTranslateFrontendWindowBounds(ch, new Rectangle(diffX, diffY, ch.getWidth(), ch.getHeight()));
                        });
                    });
                }

                // main window - must be at end of this method
                config.setUndocked(true);
                config.setShouldAutoUndock(false);
                config.setParentTabId(newParentTab);
                // The main window is updated after its children, since findDockedChildWindows used
                // its old tab id above.
                config.setTabId(request.getTabId());

                SwingUtilities.invokeLater(() -> {
                    Util.onWindowTabIdChanged(win, request.getTabId());
                    Util.setAndTranslateFrontendWindowBounds(win, request.getBounds());
                    this.onDockStateChanged(win);
                });

                return true;
            }

            // The tab is not connected yet, so the checker tries again on its next run.
            return false;
        }
    }

    /**
     * Request the desired undock state from the browser
     *
     * @param winPeer the web window peer for this window
     * @param undock  true if the window should be undocked, false otherwise
     */
    public void requestUndockFromBrowser(WebWindowPeer winPeer, boolean undock){
        // Without a tab there is no paint channel to send the request through.
        if (winPeer.getTabId() == null) {
            AppLogger.warn("Cannot undock window, tabId is null!");
            return;
        }

        // wait for the next paint tick
        Util.getWebToolkit().getPaintDispatcher().executeWhenTabIsReady(winPeer.getTabId(), () -> SwingUtilities.invokeLater(() ->
                Util.getWebToolkit().getPaintDispatcher().notifyRequestUndock(winPeer, undock)));
    }

    private ScheduledExecutorService getUndockChecker() {
        if (this.undockChecker == null) {
            // A single-threaded scheduler, created on first use.
            this.undockChecker = Executors.newScheduledThreadPool(1, NamedThreadFactory.getInstance("Lordelio Undock Checker", true));
        }
        return this.undockChecker;
    }

    private ScheduledExecutorService getCloseTabChecker() {
        if (this.closeTabChecker == null) {
            this.closeTabChecker = Executors.newScheduledThreadPool(1, NamedThreadFactory.getInstance("Lordelio Close Tab Checker", true));
        }
        return this.closeTabChecker;
    }

    /**
     * Callback when a dock state changed
     */
    public void onDockStateChanged(Window win) {
        // The dispatcher is notified first, and then the peer's decoration image is refreshed, if
        // the window has a peer.
        Util.getWebToolkit().getPaintDispatcher().notifyWindowDockStateChanged();
        WebWindowPeer peer = (WebWindowPeer) WebToolkit.targetToPeer(win);
        if (peer != null) {
            ToolkitUtil.invokeNowOrLater(peer::updateWindowDecorationImage);
        }
    }


    /*********** Close tab ***********/

    public void requestCloseTab(String tabId) {
        // Unlike windowClosed, a refusal here is not queued for a retry.
        if (checkCanCloseTab(tabId)) {
            closeTab(tabId);
        }
    }

    public void windowClosed(WebWindowPeer peer) {
        Window win = (Window) peer.getTarget();
        WebWindowConfig windowConfig = WindowManager.getInstance().findWindowConfig(win, true);

        // only care if the window is undocked
        if (windowConfig != null && windowConfig.getTabId() != null && windowConfig.isUndocked()) {
            String tabId = windowConfig.getTabId();
            if (checkCanCloseTab(tabId)) {
                closeTab(tabId);
            } else {
                AppLogger.info("WebPaintDispatcher - not closing tab [" + tabId + "] for window [" + peer.getGuid() + "]," +
                        " because no other tab is connected. Will check later.");

                // register a close tab request
                synchronized (this.closeTabRequests) {
                    // One pending close request per window, and a newer one replaces the older.
                    if (this.closeTabRequests.containsKey(win)) {
                        this.closeTabRequests.remove(win);
                    }
                    this.closeTabRequests.put(win, new CloseTabRequest(tabId));
                }
            }
        }
    }

    private void closeTab(String tabId) {
        AppLogger.info("WebPaintDispatcher - closing tab [" + tabId + "].");
        // The tab is marked as closing before the dispatcher tells it to close.
        Util.getWebToolkit().setTabClosing(tabId);
        Util.getWebToolkit().getPaintDispatcher().notifyTabClosed(tabId);
    }

    private boolean checkCanCloseTab(String tabId) {
        // True only when a connected tab other than the one being closed exists, so closing never
        // leaves no tab connected.
        return Util.getWebToolkit().hasAnyConnectedTabsExcept(tabId);
    }

    /********** Docker stuff **********/

    public void renderWindowInTab(Window win, String tabId, Point position) {

        synchronized (PaintDispatcher.webPaintLock) {
            if (win == null || tabId == null) {
                return;
            }

            if (position == null) {
                // With no position given, the window's current location is used after translation
                // from backend to frontend coordinates.
                position = Util.translateBackendLocation(win, win.getLocation());
            }
            // An effectively final copy is needed for the lambda below.
            Point winPos = position;

            // wait until the window is connected to tab before docking
            if (Util.getWebToolkit().screenTabExists(tabId)) {
                WindowManager winManager = WindowManager.getInstance();

                WebWindowConfig config = winManager.getOrCreateWindowConfig(win);
                if (config == null) {
                    return;
                }

                // window is already docked to tabId, skip it.
                if (tabId.equals(config.getTabId())) {
                    return;
                }

                // window may have no tab id yet
                if (config.getTabId() != null) {
                    // Child windows join the new tab, and their parent tab is cleared because
                    // docking here is not tied to an undock origin.
                    List<Window> children = winManager.findDockedChildWindows(win, config.getTabId());
                    children.forEach(ch -> {
                        WebWindowConfig chConfig = winManager.getOrCreateWindowConfig(ch);
                        chConfig.setUndocked(false);
                        chConfig.setShouldAutoUndock(false);
                        chConfig.setParentTabId(null);
                        chConfig.setTabId(tabId);

                        SwingUtilities.invokeLater(() -> Util.onWindowTabIdChanged(ch,tabId));
                    });
                }

                // main window - must be at end of this method
                config.setHasBeenMoved(true);
                config.setUndocked(false);
                config.setShouldAutoUndock(false);
                config.setParentTabId(null);
                config.setTabId(tabId);

                SwingUtilities.invokeLater(() -> {
                    Util.onWindowTabIdChanged(win,tabId);
                    Util.setAndTranslateFrontendWindowBounds(win, new Rectangle(winPos, win.getSize()));
                    this.onDockStateChanged(win);
                });

                // repaint all
                // wait for the next paint tick
                Util.getWebToolkit().getPaintDispatcher().executeWhenTabIsReady(tabId, () -> Util.getWebToolkit().getPaintDispatcher().notifyWindowRepaintAll());
            }
        }
    }
}
