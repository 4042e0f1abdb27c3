package org.lordelio.toolkit.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.lordelio.settings.AppProp;
import org.lordelio.settings.AppSettings;
import org.lordelio.toolkit.WebComponentPeer;
import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.WebWindowConfig;
import org.lordelio.toolkit.extra.WindowManager;
import org.lordelio.toolkit.ge.WebGraphicsEnvironment;

public class Util {

    /**
     * Made on first call and kept for the whole process.
     */
    private static WebToolkit webToolkit;

    public static synchronized WebToolkit getWebToolkit() {
        if (webToolkit == null) {
            webToolkit = new WebToolkit();
        }
        return webToolkit;
    }

    public static String getDockMode() {
        return AppProp.get(AppSettings.DOCK_MODE);
    }

    /**
     * The text after the last '_' of the tab id; null when there is none.
     */
    public static String getSecuritySuffixFromTabId(String tabId) {
        // For "abc_def_x1" this gives "x1", since only the last '_' counts.
        if (tabId == null || tabId.lastIndexOf('_') < 0) {
            return null;
        }
        return tabId.substring(tabId.lastIndexOf('_') + 1);
    }

    /**
     * Makes a backend (virtual screen) location relative to the screen of the tab that shows c.
     */
    public static Point translateBackendLocation(Component c, Point p) {
        // A component outside any window, or a window without config, is measured against the
        // screen of the null tab.
        Rectangle screen = getTabScreenBounds(c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c));
        // A point at x 20500 on the screen at offset 2 becomes x 500.
        return new Point(p.x - screen.x, p.y - screen.y);
    }

    /**
     * Places the window at bounds given relative to the screen of its tab.
     */
    public static void setAndTranslateFrontendWindowBounds(Window w, Rectangle r) {
        Rectangle screen = getTabScreenBounds(w);
        // The reverse of translateBackendLocation: x 500 on the screen at offset 2 becomes 20500.
        w.setBounds(r.x + screen.x, r.y + screen.y, r.width, r.height);
    }

    /**
     * The window now shows on the screen of that tab, so its peer makes its surface anew.
     */
    public static void onWindowTabIdChanged(Window w, String tabId) {
        // A non-displayable window has no peer, so nothing is rebuilt for it.
        WebComponentPeer peer = (WebComponentPeer) WebToolkit.targetToPeer(w);
        if (peer != null) {
            peer.updateSurfaceData();
        }
    }

    public static void resetWindowsGC(int width, int height, String tabId) {
        for (Window w : WindowManager.getInstance().getWindowsForTab(tabId)) {
            // Caps double buffering at the tab's new screen size.
            RepaintManager.currentManager(w).setDoubleBufferMaximumSize(new Dimension(width, height));
        }
    }

    /**
     * In megabytes; 0 means no limit.
     */
    public static double getUploadMaxSize() {
        // Throws when the property is not a number.
        return Double.parseDouble(AppProp.get(AppSettings.UPLOAD_MAX_SIZE).trim());
    }

    /**
     * The tab of the active (or last active) window, else the connected primary screen, else any
     * connected screen.
     */
    public static String getActiveTabId() {
        Window active = WindowManager.getInstance().getActiveOrLastActiveWindow();
        WebWindowConfig config = active == null ? null : WindowManager.getInstance().findWindowConfig(active, false);
        // A window whose config has no tab falls through to the screens.
        if (config != null && config.getTabId() != null) {
            return config.getTabId();
        }
        WebGraphicsEnvironment ge = getWebToolkit().getWebGraphicsEnvironment();
        String tabId = ge.getPrimaryScreenIdIfConnected();
        return tabId != null ? tabId : ge.getAnyConnectedScreenTabId();
    }

    public static boolean isJavaFX() {
        return Services.getToolkitFXService() != null;
    }

    public static float fixDdDpr(float dpr) {
        // 0 or less becomes 1.
        return dpr <= 0 ? 1 : dpr;
    }

    /**
     * PNG frames use whole scales.
     */
    public static float fixPngDpr(float dpr) {
        // 1.25 gives 1, 1.5 gives 2, and 0.3 gives 1.
        return Math.max(1, Math.round(dpr));
    }

    private static Rectangle getTabScreenBounds(Window w) {
        WebWindowConfig config = w == null ? null : WindowManager.getInstance().findWindowConfig(w, false);
        String tabId = config == null ? null : config.getTabId();
        // A window without a config looks up the screen of the null tab.
        return getWebToolkit().getWebGraphicsEnvironment().getScreenConfiguration(tabId).getBounds();
    }
}
