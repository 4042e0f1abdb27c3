/*
 * Models browser tabs as Java2D screens, so AWT and Swing code sees one graphics device per
 * connected tab. Tab-state messages create or resize devices in a map keyed by tab id, and
 * handshake messages resize them. A separate mirror device is used when that map is empty: it
 * stands in for the screen list and receives most per-tab calls. Any size or scale change calls
 * displayChanged, resets window graphics configurations, tells the paint dispatcher, and queues
 * surface refreshes for that tab's window peers on the event thread. The last reported list of the
 * user's physical monitors is kept alongside the devices.
 */
package org.lordelio.toolkit.ge;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.lordelio.ext.services.ToolkitFXService;
import org.lordelio.model.appframe.in.UserScreensMsgIn;
import org.lordelio.model.common.ConnectionHandshakeMsg;
import org.lordelio.model.common.TabStateMsg;
import org.lordelio.model.common.UserScreenInfoMsg;
import org.lordelio.settings.AppProp;
import org.lordelio.settings.AppSettings;
import org.lordelio.toolkit.WebComponentPeer;
import org.lordelio.toolkit.WebWindowConfig;
import org.lordelio.toolkit.api.browser.UserScreen;
import org.lordelio.toolkit.api.browser.UserScreenOrientation;
import org.lordelio.toolkit.extra.WindowManager;
import org.lordelio.toolkit.util.Services;
import org.lordelio.toolkit.util.Util;
import org.lordelio.util.AppLogger;
import org.lordelio.util.PendingRenderFrame;

import sun.awt.FontConfiguration;
import sun.java2d.SunGraphicsEnvironment;

public abstract class WebGraphicsEnvironment extends SunGraphicsEnvironment {

    /**
     * Read once when the class loads and falls back to true when the property is absent.
     */
    private static final boolean uiScaleEnabled = AppProp.getBoolean("sun.java2d.uiScale.enabled", true);

    /**
     * Used for the fallback device when no tab screen exists; initScreenSizeDefault sets it and
     * never lets it fall below the setting's own default.
     */
    private static int defaultScreenWidth;

    private static int defaultScreenHeight;

    /**
     * Tab id to device. Being a ConcurrentHashMap, it can be iterated by the query methods without
     * throwing while tabs are added or removed.
     */
    private Map<String, WebScreenDevice> screensMap = new ConcurrentHashMap<>();
    /**
     * Most routing methods use this device only while screensMap is empty (see
     * isOnlyMirrorScreen); getScreenConfiguration and getScreenConfig return it whenever the tab
     * id matches.
     */
    private WebScreenDevice mirrorScreen;

    /**
     * Replaced as a whole by updateUserScreens; getAllUserScreens hands out a copy, so callers
     * never hold the live list.
     */
    private List<UserScreen> userScreens = Collections.synchronizedList(new ArrayList<>());

    static {
        // Runs before any instance exists, so the default size is ready for the first
        // getScreenDevices call.
        initScreenSizeDefault();
    }

    /**
     * The font configuration must be created before the check; the custom font manager property is
     * set only when a configuration exists.
     */
    public WebGraphicsEnvironment() {
        Services.getFontConfigService().createFontConfiguration();
        if (Services.getFontConfigService().hasFontConfiguration()) {
            System.setProperty("sun.font.fontmanager", WebFontManager.class.getName());
        }
    }

    public static void initScreenSizeDefault() {
        // Takes the larger of the setting's default and the configured value: with a default of
        // 800 and a configured 640 the width stays 800, while 1920 would win.
        defaultScreenWidth = Math.max((Integer) AppSettings.SCREEN_WIDTH.getDefaultValue(), AppProp.getInteger(AppSettings.SCREEN_WIDTH));
        defaultScreenHeight = Math.max((Integer) AppSettings.SCREEN_HEIGHT.getDefaultValue(), AppProp.getInteger(AppSettings.SCREEN_HEIGHT));
    }

    public static boolean isUiScaleEnabled() {
        return uiScaleEnabled;
    }

    @Override
    public synchronized GraphicsDevice[] getScreenDevices() {
        if (screensMap.isEmpty()) {
            screens = new GraphicsDevice[1];
            if (mirrorScreen != null) {
                screens[0] = mirrorScreen;
            } else {
                screens[0] = makeDefaultScreenDevice();
            }
            return screens;
        } else {
            return screens = screensMap.values().toArray(new GraphicsDevice[screensMap.size()]);
        }
    }

    @Override
    public GraphicsDevice getDefaultScreenDevice() {
        // Picks the screen of the tab that owns the active or last active window. The
        // isScreenActive check also passes for an only-mirror tab, but the map lookup then returns
        // null and the inherited lookup is used.
        WindowManager winManager = WindowManager.getInstance();
        Window activeWindow = winManager.getActiveOrLastActiveWindow();
        if (activeWindow != null) {
            WebWindowConfig config = winManager.getOrCreateWindowConfig(activeWindow);
            if (config != null && config.getTabId() != null && isScreenActive(config.getTabId())) {
                GraphicsDevice gd = screensMap.get(config.getTabId());
                if (gd != null) {
                    return gd;
                }
            }
        }
        return super.getDefaultScreenDevice();
    }

    public Dimension getMaxScreenSize() {
        // Width and height are maximised independently, possibly from different screens: 1920x1080
        // and 1280x1440 give 1920x1440. With no devices the result stays 0x0.
        Dimension maxScreenSize = new Dimension(0, 0);
        for (GraphicsDevice d : getScreenDevices()) {
            Rectangle bounds = d.getDefaultConfiguration().getBounds();
            if (bounds.getWidth() > maxScreenSize.width) {
                maxScreenSize.width = (int) bounds.getWidth();
            }
            if (bounds.getHeight() > maxScreenSize.height) {
                maxScreenSize.height = (int) bounds.getHeight();
            }
        }
        return maxScreenSize;
    }

    public void addScreen(TabStateMsg tabStateMsg) {
        // A new tab gets a device at the lowest free offset index and is announced at once. For a
        // known tab, updateScreen runs before the stored scale fields are overwritten, so its
        // change test compares the new scale with the old one.
        WebScreenDevice current = screensMap.get(tabStateMsg.getId());
        if (current == null) {
            int nextOffsetIndex = findNextFreeScreenOffset();
            WebScreenDevice device = WebScreenConfig.createFromTabMsg(nextOffsetIndex, tabStateMsg).getDevice();
            screensMap.put(tabStateMsg.getId(), device);
            notifyScreenUpdated(device);
        } else {
            // Captured before any update so that only a real size change triggers
            // notifyScreenUpdated; a scale-only change still reaches displayChanged inside
            // updateScreen.
            Dimension oldScreenSize = current.getScreenSize();
            updateScreen(tabStateMsg);
            // The message state is mapped by enum name, so valueOf throws IllegalArgumentException
            // for a name that TabState lacks.
            current.webScreenConfig.tabState = WebScreenConfig.TabState.valueOf(tabStateMsg.getState().name());
            current.webScreenConfig.realDpr = tabStateMsg.getDpr();
            current.webScreenConfig.ddDpr = Util.fixDdDpr(tabStateMsg.getDpr());
            current.webScreenConfig.pngDpr = Util.fixPngDpr(tabStateMsg.getDpr());
            if (!current.getScreenSize().equals(oldScreenSize)) {
                notifyScreenUpdated(current);
            }
        }
    }

    private void notifyScreenUpdated(WebScreenDevice device) {
        // displayChanged always runs. The JavaFX service is told only when the changed device is
        // the first one in the screen array. Any exception there is logged, not rethrown.
        displayChanged();
        if (Util.isJavaFX()) {
            try {
                GraphicsDevice[] gds = getScreenDevices();
                if (gds == null || gds.length == 0 || gds[0] != device) {
                    return;
                }
                ToolkitFXService fxService = Services.getToolkitFXService();
                if (fxService != null) {
                    fxService.notifyScreenChanged();
                }
            } catch (Exception e) {
                AppLogger.warn("Failed to update JavaFX screen size!", e);
            }
        }
    }

    public void addOrUpdateMirrorScreen(ConnectionHandshakeMsg handshake) {
        // A missing mirror or a different tab id replaces the device. The old mirror's draw cache
        // is dropped first. The new one is repainted only when no tab screens exist, and fonts are
        // reset. For the same tab, an update happens only when forced, when the size differs, or
        // when the scale differs.
        if (mirrorScreen == null || !mirrorScreen.getTabId().equals(handshake.getTabId())) {
            removeMirrorScreen();
            mirrorScreen = WebScreenConfig.createFromMirrorHandshake(handshake).getDevice();
            if (isOnlyMirrorScreen(handshake.getTabId())) {
                repaintMirrorScreen();
            }
            Services.getDirectDrawService().resetFonts();
        } else {
            Integer width = handshake.getDesktopWidth();
            Integer height = handshake.getDesktopHeight();
            float realDpr = handshake.getCurrentDpr();
            if (handshake.isForceRepaint() || mirrorScreen.getScreenSize() == null || width != mirrorScreen.getScreenSize().width || height != mirrorScreen.getScreenSize().height ||
                    realDpr != mirrorScreen.getDefaultConfiguration().getRealDpr()) {
                mirrorScreen.update(width, height, realDpr);
                repaintMirrorScreen();
            }
        }
    }

    private void repaintMirrorScreen() {
        // Order: window graphics configurations reset, paint dispatcher told, peer surfaces
        // refreshed later on the event thread, and displayChanged last in this thread.
        String tabId = mirrorScreen.getTabId();
        Util.resetWindowsGC(mirrorScreen.getScreenSize().width, mirrorScreen.getScreenSize().height, tabId);
        Util.getWebToolkit().getPaintDispatcher().notifyScreenSizeChanged(tabId);
        SwingUtilities.invokeLater(() -> WindowManager.getInstance().getShowingWindowPeersForTab(tabId).forEach(WebComponentPeer::updateSurfaceData));
        displayChanged();
    }

    private int findNextFreeScreenOffset() {
        // Returns the lowest non-negative index not already used: used indexes 0, 1 and 3 give 2,
        // and an empty map gives 0.
        Collection<Integer> values = screensMap.values().stream().map(device -> device.getDefaultConfiguration().getOffsetIndex()).collect(Collectors.toList());
        int counter = 0;
        while (values.contains(counter)) {
            counter++;
        }
        return counter;
    }

    public void updateUserScreens(UserScreensMsgIn userScreensMsg) {
        // The current tab's own screen info is updated only when both the tab id and the current
        // screen are present and the tab is mapped.
        if (userScreensMsg.getTabId() != null && userScreensMsg.getCurrentScreen() != null) {
            WebScreenDevice current = screensMap.get(userScreensMsg.getTabId());
            if (current != null) {
                current.updateUserScreenInfo(userScreensMsg.getCurrentScreen());
            }
        }
        // The list is cleared whatever the message holds, so a message without screen infos leaves
        // it empty.
        userScreens.clear();
        if (userScreensMsg.getUserScreenInfos() != null) {
            for (UserScreenInfoMsg us : userScreensMsg.getUserScreenInfos()) {
                userScreens.add(new UserScreen(us.getLabel(), us.getLeft(), us.getTop(), us.getWidth(), us.getHeight(), us.getAngle(), us.isPrimary(), UserScreenOrientation.fromString(us.getOrientation())));
            }
        }
    }

    private void updateScreen(TabStateMsg tabStateMsg) {
        // Sizes below the setting defaults are raised to them, and a tab-state update never forces
        // a repaint.
        Integer desktopWidth = Math.max((Integer) AppSettings.SCREEN_WIDTH.getDefaultValue(), tabStateMsg.getDesktopWidth());
        Integer desktopHeight = Math.max((Integer) AppSettings.SCREEN_HEIGHT.getDefaultValue(), tabStateMsg.getDesktopHeight());
        float realDpr = tabStateMsg.getDpr();
        updateScreen(tabStateMsg.getId(), desktopWidth, desktopHeight, realDpr, tabStateMsg.getUserScreenInfo(), tabStateMsg.getBrowserX(), tabStateMsg.getBrowserY(), tabStateMsg.getBrowserOuterWidth(), tabStateMsg.getBrowserOuterHeight(), false);
    }

    public void updateScreen(ConnectionHandshakeMsg handshake) {
        // Same clamping as the tab-state path, but the handshake's force flag is passed through.
        Integer desktopWidth = Math.max((Integer) AppSettings.SCREEN_WIDTH.getDefaultValue(), handshake.getDesktopWidth());
        Integer desktopHeight = Math.max((Integer) AppSettings.SCREEN_HEIGHT.getDefaultValue(), handshake.getDesktopHeight());
        float realDpr = handshake.getCurrentDpr();
        updateScreen(handshake.getTabId(), desktopWidth, desktopHeight, realDpr, handshake.getUserScreenInfo(), handshake.getBrowserX(), handshake.getBrowserY(), handshake.getBrowserOuterWidth(), handshake.getBrowserOuterHeight(), handshake.isForceRepaint());
    }

    private void updateScreen(String tabId, Integer width, Integer height, float realDpr, UserScreenInfoMsg userScreenInfo, Integer browserX, Integer browserY, Integer browserOuterWidth, Integer browserOuterHeight, boolean forceRepaint) {
        // An unknown tab is only logged at debug level.
        WebScreenDevice current = screensMap.get(tabId);
        if (current == null) {
            AppLogger.debug("Could not find screen configuration for tab [" + tabId + "]! Ignoring.");
        } else {
            // Browser position and user screen info are stored even when size and scale are
            // unchanged.
            current.updateUserScreenInfo(userScreenInfo, browserX, browserY, browserOuterWidth, browserOuterHeight);
            // A repaint happens when it is forced, when no size is stored yet, or when width,
            // height or real scale differ from the stored values.
            if (forceRepaint || current.getScreenSize() == null || width != current.getScreenSize().width || height != current.getScreenSize().height ||
                    realDpr != current.getDefaultConfiguration().getRealDpr()) {
                current.update(width, height, realDpr);
                // Peer surface refreshes are queued on the event thread and so run after the
                // displayChanged and configuration reset below.
                SwingUtilities.invokeLater(() -> WindowManager.getInstance().getShowingWindowPeersForTab(tabId).forEach(WebComponentPeer::updateSurfaceData));
                displayChanged();
                Util.resetWindowsGC(width, height, tabId);
                Util.getWebToolkit().getPaintDispatcher().notifyScreenSizeChanged(tabId);
            }
        }
    }

    public void removeScreen(String tabId) {
        // Removing an absent tab is harmless. The tab's draw cache is invalidated and the display
        // is reported changed either way.
        screensMap.remove(tabId);
        Services.getDirectDrawService().invalidate(tabId);
        displayChanged();
    }

    public void removeScreensExcept(List<String> exceptTabIds) {
        // A null list means that no tab is kept, so every screen is removed.
        Set<String> removeTabIds = screensMap.keySet().stream().filter(key -> exceptTabIds == null || !exceptTabIds.contains(key)).collect(Collectors.toSet());
        if (!removeTabIds.isEmpty()) {
            screensMap.keySet().removeAll(removeTabIds);
            removeTabIds.forEach(Services.getDirectDrawService()::invalidate);
        }
        // Runs even when nothing was removed.
        displayChanged();
    }

    public void removeMirrorScreen() {
        // The id is read before the field is cleared so that the old mirror's draw cache can still
        // be invalidated. No displayChanged is raised here.
        String mirrorTabId = null;
        if (mirrorScreen != null) {
            mirrorTabId = mirrorScreen.getTabId();
        }
        mirrorScreen = null;
        if (mirrorTabId != null) {
            Services.getDirectDrawService().invalidate(mirrorTabId);
        }
    }

    public void removeAllScreens() {
        screensMap.clear();
        // The no-argument invalidate covers the draw caches of all tabs at once.
        Services.getDirectDrawService().invalidate();
        displayChanged();
    }

    public void setTabClosing(String tabId) {
        // A closing tab stays mapped but stops counting in hasAnyConnectedTabsExcept; unknown ids
        // are ignored.
        WebScreenDevice screen = screensMap.get(tabId);
        if (screen != null) {
            screen.webScreenConfig.closing = true;
        }
    }

    public boolean hasAnyConnectedTabsExcept(String tabId) {
        // True as soon as any other tab is both connected and not marked closing. The mirror is
        // never considered.
        for (Map.Entry<String, WebScreenDevice> entry : screensMap.entrySet()) {
            if (entry.getKey().equals(tabId)) {
                continue;
            }
            WebScreenDevice wsd = entry.getValue();
            if (wsd.isConnected() && !wsd.webScreenConfig.closing) {
                return true;
            }
        }
        return false;
    }

    //should never return NULL, falls back to the default screen
    public GraphicsConfiguration getScreenConfiguration(String tabId) {
        // A null or unknown tab id resolves to the default screen device's configuration.
        GraphicsConfiguration graphicsConfig;

        // The mirror is matched first even when tab screens exist, unlike the isOnlyMirrorScreen
        // routing used further down.
        if (mirrorScreen != null && tabId != null && tabId.equals(mirrorScreen.getTabId())) {
            return mirrorScreen.getDefaultConfiguration();
        }

        if (tabId == null || !screensMap.containsKey(tabId)) {
            graphicsConfig = this.getDefaultScreenDevice().getDefaultConfiguration();
        } else {
            graphicsConfig = screensMap.get(tabId).getDefaultConfiguration();
        }
        return graphicsConfig;
    }

    public Set<String> getAllConnectedTabIdsIncludeMirror() {
        // With no tab screens this returns the mirror's id, if any, without checking its
        // connection. Otherwise only connected tab screens are returned, never the mirror.
        if (screensMap.isEmpty()) {
            Set<String> tabIds = new HashSet<>();
            if (mirrorScreen != null) {
                tabIds.add(mirrorScreen.getTabId());
            }
            return tabIds;
        }
        return screensMap.entrySet().stream().filter(entry -> entry.getValue().isConnected()).map(entry -> entry.getKey()).collect(Collectors.toSet());
    }

    public List<String> getAllConnectedTabIds(String securitySuffix) {
        // Only connected tabs whose security suffix equals the given one are returned; a null
        // suffix or an empty map yields an immutable empty list.
        if (!screensMap.isEmpty() && securitySuffix != null) {
            return screensMap.entrySet().stream().filter(entry -> entry.getValue().isConnected()).filter(e -> securitySuffix.equals(e.getValue().getSecuritySuffix())).map(entry -> entry.getKey()).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    public List<String> getAllConnectedTabIds() {
        if (screensMap.isEmpty()) {
            return Collections.emptyList();
        }
        return screensMap.entrySet().stream().filter(entry -> entry.getValue().isConnected()).map(entry -> entry.getKey()).collect(Collectors.toList());
    }

    public WebScreenConfig getScreenConfig(String tabId) {
        // Precondition: the id must belong to the mirror or to a mapped tab, because the map
        // result is dereferenced without a check.
        if (mirrorScreen != null && tabId != null && tabId.equals(mirrorScreen.getTabId())) {
            return mirrorScreen.getDefaultConfiguration();
        }
        return screensMap.get(tabId).getDefaultConfiguration();
    }

    public WebScreenDevice getScreenAtPoint(double x, double y) {
        // Each device's bounds are mapped through its default transform before the point is
        // tested. The first match in array order wins; devices of other types are skipped, and
        // null means no screen holds the point.
        GraphicsDevice[] screenDevices = getScreenDevices();
        if (screenDevices == null) {
            return null;
        }
        for (GraphicsDevice device : screenDevices) {
            if (device instanceof WebScreenDevice) {
                GraphicsConfiguration config = device.getDefaultConfiguration();
                AffineTransform t = config.getDefaultTransform();
                Rectangle bounds = config.getBounds();
                if (t.createTransformedShape(bounds).contains(x, y)) {
                    return (WebScreenDevice) device;
                }
            }
        }
        return null;
    }

    @Override
    protected int getNumScreens() {
        // At least one, matching the single mirror or default device that getScreenDevices returns
        // when the map is empty.
        return Math.max(1, screensMap.size());
    }

    @Override
    protected GraphicsDevice makeScreenDevice(int screenIndex) {
        // Devices are built from tab messages, never by index, so the inherited index-based
        // factory must not run.
        throw new IllegalStateException("Should never be called in Lordelio.");
    }

    private GraphicsDevice makeDefaultScreenDevice() {
        return WebScreenConfig.createDefault(defaultScreenWidth, defaultScreenHeight).getDevice();
    }

    protected FontConfiguration createFontConfiguration() {
        // Font configuration is handled by the service in the constructor instead.
        return null;
    }

    @Override
    public boolean isDisplayLocal() {
        return true;
    }

    @Override
    public void preferLocaleFonts() {
    }

    @Override
    public void preferProportionalFonts() {
    }

    public Dimension getDefaultScreenSize() {
        // Uses the first tab whose origin is Primary, in map order. With no such tab, or one
        // without a configuration, the default size is used.
        WebScreenDevice primaryWsd = screensMap.values().stream()
                .filter(wsd -> wsd.getTabOrigin() == WebScreenConfig.TabOrigin.Primary)
                .findFirst().orElse(null);
        if (primaryWsd == null) {
            return new Dimension(defaultScreenWidth, defaultScreenHeight);
        }

        WebScreenConfig primaryScreenConfig = primaryWsd.getDefaultConfiguration();
        if (primaryScreenConfig == null) {
            return new Dimension(defaultScreenWidth, defaultScreenHeight);
        } else {
            return primaryScreenConfig.getScreenSize();
        }
    }

    public Dimension getDefaultUserScreenSize() {
        // Null when no tab screens exist. Without a primary tab, it falls back to the first entry
        // of the screens array as last built by getScreenDevices.
        if (screensMap.isEmpty()) {
            return null;
        }
        WebScreenDevice primaryWsd = screensMap.values().stream()
                .filter(wsd -> wsd.getTabOrigin() == WebScreenConfig.TabOrigin.Primary)
                .findFirst().orElse(null);
        if (primaryWsd != null) {
            return primaryWsd.getUserScreenSize();
        }
        if (screens == null || screens.length == 0) {
            return null;
        }
        if (!(screens[0] instanceof WebScreenDevice)) {
            return null;
        }
        return ((WebScreenDevice) screens[0]).getUserScreenSize();
    }

    public boolean isScreenActive(String tabId) {
        // The mirror counts as active only while no tab screens exist; otherwise only mapped tabs
        // are active.
        if (isOnlyMirrorScreen(tabId)) {
            return true;
        }
        return tabId != null && screensMap.containsKey(tabId);
    }

    public boolean isTabReadyToReceive(String tabId, boolean dynamicPaintAck) {
        // Routing used by this and the following methods: a mirror-only id goes to the mirror
        // device, and other ids go to their mapped device. An unknown tab reports not ready.
        if (isOnlyMirrorScreen(tabId)) {
            return mirrorScreen.isReadyToReceive(dynamicPaintAck);
        }
        WebScreenDevice wsd = screensMap.get(tabId);
        if (wsd == null) {
            return false;
        }
        return wsd.isReadyToReceive(dynamicPaintAck);
    }

    public void setTabReadyToReceive(String tabId, boolean ready) {
        if (isOnlyMirrorScreen(tabId)) {
            mirrorScreen.setReadyToReceive(ready);
            return;
        }
        // Unknown tabs are ignored silently.
        WebScreenDevice wsd = screensMap.get(tabId);
        if (wsd == null) {
            return;
        }
        wsd.setReadyToReceive(ready);
    }

    public void pushPendingRenderFrame(String tabId, String frameId, int msgSize) {
        // Records a sent frame and its size so that a later acknowledgement can pop it; frames for
        // unknown tabs are dropped.
        if (isOnlyMirrorScreen(tabId)) {
            mirrorScreen.pushPendingRenderFrame(frameId, msgSize);
            return;
        }
        WebScreenDevice wsd = screensMap.get(tabId);
        if (wsd == null) {
            return;
        }
        wsd.pushPendingRenderFrame(frameId, msgSize);
    }


    /**
     * Returns null rather than an empty list for an unknown tab, so callers must check for null.
     */
    public List<PendingRenderFrame> popPendingRenderFrames(String tabId, String frameId) {
        if (isOnlyMirrorScreen(tabId)) {
            return mirrorScreen.popPendingRenderFrames(frameId);
        }
        WebScreenDevice wsd = screensMap.get(tabId);
        if (wsd == null) {
            return null;
        }
        return wsd.popPendingRenderFrames(frameId);
    }

    /**
     * Same null result for unknown tabs; the timeout value is passed unchanged to the device.
     */
    public List<PendingRenderFrame> popTimedOutPendingRenderFrames(String tabId, long ackTimeout) {
        if (isOnlyMirrorScreen(tabId)) {
            return mirrorScreen.popTimedOutPendingRenderFrames(ackTimeout);
        }
        WebScreenDevice wsd = screensMap.get(tabId);
        if (wsd == null) {
            return null;
        }
        return wsd.popTimedOutPendingRenderFrames(ackTimeout);
    }

    /**
     * Unknown tabs are ignored.
     */
    public void updatePendingAckLimit(String tabId, int framesPerLatency) {
        if (isOnlyMirrorScreen(tabId)) {
            mirrorScreen.updatePendingAckLimit(framesPerLatency);
            return;
        }
        WebScreenDevice wsd = screensMap.get(tabId);
        if (wsd == null) {
            return;
        }
        wsd.updatePendingAckLimit(framesPerLatency);
    }

    /**
     * Returns 0 for an unknown tab.
     */
    public long getTabLastReadyStateTimeNano(String tabId) {
        if (isOnlyMirrorScreen(tabId)) {
            return mirrorScreen.getLastReadyStateTimeNano();
        }
        WebScreenDevice wsd = screensMap.get(tabId);
        if (wsd == null) {
            return 0;
        }
        return wsd.getLastReadyStateTimeNano();
    }

    public String getPrimaryScreenIdIfConnected() {
        // Only a connected tab whose origin is Primary qualifies; with several, the first in map
        // order wins.
        return screensMap.values().stream()
                .filter(wsd -> wsd.getTabOrigin() == WebScreenConfig.TabOrigin.Primary)
                .filter(wsd -> wsd.isConnected())
                .map(wsd -> wsd.getTabId())
                .findFirst().orElse(null);
    }

    public String getPrimaryScreenIdIfConnectedWithSS(String securitySuffix) {
        // A null suffix returns null at once; otherwise the primary tab must also carry exactly
        // this suffix.
        if (securitySuffix == null) {
            return null;
        }
        return screensMap.values().stream()
                .filter(wsd -> wsd.getTabOrigin() == WebScreenConfig.TabOrigin.Primary)
                .filter(wsd -> wsd.isConnected())
                .filter(wsd -> securitySuffix.equals(wsd.getSecuritySuffix()))
                .map(wsd -> wsd.getTabId())
                .findFirst().orElse(null);
    }

    public String getAnyConnectedScreenTabId() {
        // Returns the first connected tab in map iteration order, or null.
        for (WebScreenDevice wsd : screensMap.values()) {
            if (wsd.isConnected()) {
                return wsd.getTabId();
            }
        }
        return null;
    }

    public String getAnyConnectedScreenTabIdWithSS(String securitySuffix) {
        if (securitySuffix == null) {
            return null;
        }
        // Like getAnyConnectedScreenTabId, but the tab's security suffix must also match; a null
        // suffix gives null.
        return screensMap.values().stream()
                .filter(wsd -> wsd.isConnected())
                .filter(wsd -> securitySuffix.equals(wsd.getSecuritySuffix()))
                .map(wsd -> wsd.getTabId())
                .findFirst().orElse(null);
    }

    public void reloadInstanceTabsConnectedState() {
        // Each tab's state is re-read from the connection service. The draw cache is reset only on
        // a Connected-to-disconnected transition, and afterwards every tab is either Connected or
        // Disconnected.
        screensMap.forEach((tabId, wsd) -> {
            boolean connected = Services.getConnectionService().isTabConnected(tabId);
            if (!connected && wsd.webScreenConfig.tabState == WebScreenConfig.TabState.Connected) {
                Services.getDirectDrawService().resetCache(tabId);
            }
            wsd.webScreenConfig.tabState = connected ? WebScreenConfig.TabState.Connected : WebScreenConfig.TabState.Disconnected;
        });
    }

    public boolean isOnlyMirrorScreen(String tabId) {
        // True only when no tab screens exist and the id names the current mirror.
        return screensMap.isEmpty() && isMirrorTabId(tabId);
    }

    public boolean isMirrorTabId(String tabId) {
        // False for a null id or when no mirror exists.
        return mirrorScreen != null && tabId != null ? tabId.equals(mirrorScreen.getTabId()) : false;
    }

    public String getMirrorTabId() {
        return mirrorScreen == null ? null : mirrorScreen.getTabId();
    }

    public List<UserScreen> getAllUserScreens() {
        // Returns a copy, so later updates never change a list that a caller already holds.
        return new ArrayList<>(userScreens);
    }
}
