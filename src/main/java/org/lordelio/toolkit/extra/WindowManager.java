/*
 * Lazily created singleton that maps each window to its WebWindowConfig and answers tab queries
 * from that map. Configs are created through getOrCreateWindowConfig and are read or dropped
 * through findWindowConfig, and both lock the map. Tab queries scan every window AWT knows and
 * keep those whose config names the tab. A focus listener records the last active window, so
 * getActiveOrLastActiveWindow can still answer when no window has focus.
 */
package org.lordelio.toolkit.extra;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.WebWindowConfig;
import org.lordelio.toolkit.WebWindowPeer;

/**
 * Keeps each window's WebWindowConfig and answers which windows show on a tab.
 */
public class WindowManager {

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static WindowManager INSTANCE;

    /**
     * Weak keys, so a collected window loses its config.
     */
    private final Map<Window, WebWindowConfig> windowConfigs = new WeakHashMap<>();
    /**
     * Starts empty, so it yields null until some window becomes active; it is weak, so it does not
     * keep a closed window reachable.
     */
    private WeakReference<Window> lastActiveWindow = new WeakReference<>(null);

    public static synchronized WindowManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WindowManager();
        }
        return INSTANCE;
    }

    private WindowManager() {
        // Registered once, in the only constructor. Only Window values are kept, so losing
        // activation (a null new value) leaves the last window in place.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("activeWindow", e -> {
            if (e.getNewValue() instanceof Window) {
                lastActiveWindow = new WeakReference<>((Window) e.getNewValue());
            }
        });
    }

    public WebWindowConfig getOrCreateWindowConfig(Window w) {
        // WeakHashMap is not thread safe, so this method and findWindowConfig both lock the same
        // map.
        synchronized (windowConfigs) {
            WebWindowConfig config = windowConfigs.get(w);
            // Creates and stores the config on the first call; later calls for the same window
            // return that same instance.
            if (config == null) {
                config = new WebWindowConfig(w);
                windowConfigs.put(w, config);
            }
            return config;
        }
    }

    /**
     * The window's config or null; with remove it is also forgotten.
     */
    public WebWindowConfig findWindowConfig(Window w, boolean remove) {
        synchronized (windowConfigs) {
            // With remove set, the config is dropped and returned, and a second call then returns
            // null.
            return remove ? windowConfigs.remove(w) : windowConfigs.get(w);
        }
    }

    public List<Window> getWindowsForTab(String tabId) {
        List<Window> result = new ArrayList<>();
        // Windows without a config are skipped. Objects.equals lets a null tabId match windows
        // whose config has no tab yet.
        for (Window w : Window.getWindows()) {
            WebWindowConfig config = findWindowConfig(w, false);
            if (config != null && Objects.equals(tabId, config.getTabId())) {
                result.add(w);
            }
        }
        return result;
    }

    /**
     * Windows owned by w, directly or through other owned windows, that are docked in the tab.
     */
    public List<Window> findDockedChildWindows(Window w, String tabId) {
        List<Window> result = new ArrayList<>();
        // Depth-first: each child comes before its own descendants. The recursion runs for every
        // child, so a docked grandchild under an undocked or foreign-tab child is still found.
        for (Window child : w.getOwnedWindows()) {
            WebWindowConfig config = findWindowConfig(child, false);
            // A window with no config, another tab, or the undocked flag is left out, but its
            // descendants are still searched.
            if (config != null && Objects.equals(tabId, config.getTabId()) && !config.isUndocked()) {
                result.add(child);
            }
            result.addAll(findDockedChildWindows(child, tabId));
        }
        return result;
    }

    public Window getActiveOrLastActiveWindow() {
        // The focus manager's current active window wins whenever there is one.
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null) {
            return active;
        }
        Window last = lastActiveWindow.get();
        // The remembered window is used only while it is still displayable.
        return last != null && last.isDisplayable() ? last : null;
    }

    public List<WebWindowPeer> getShowingWindowPeersForTab(String tabId) {
        List<WebWindowPeer> peers = new ArrayList<>();
        for (Window w : getWindowsForTab(tabId)) {
            // Hidden windows are skipped. targetToPeer returns null for an undisplayable window
            // and makes the peer on first use for the rest.
            WebWindowPeer peer = w.isShowing() ? (WebWindowPeer) WebToolkit.targetToPeer(w) : null;
            if (peer != null) {
                peers.add(peer);
            }
        }
        return peers;
    }

    public WebWindowConfig.DecorationPartState getWindowDecorationState(Window w) {
        // Only the focus manager's current active window gets the active state; a null window is
        // always inactive.
        return w != null && w == KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() ? WebWindowConfig.DecorationPartState.active
                : WebWindowConfig.DecorationPartState.inactive;
    }
}
