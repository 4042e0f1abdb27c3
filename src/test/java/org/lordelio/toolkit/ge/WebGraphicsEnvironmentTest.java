/*
 * Exercises the toolkit's shared WebGraphicsEnvironment: tab screens built from TabStateMsg, the
 * mirror screen built from a handshake, user screens, connection state and per-tab render-frame
 * flow control. All tests use one instance, so clear() runs before and after each test. It drops
 * screens, the mirror, user screens and connections and empties the stub paint notifications.
 */
package org.lordelio.toolkit.ge;

import static org.junit.Assert.*;
import static org.lordelio.model.common.TabStateMsg.Origin.*;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lordelio.model.appframe.in.UserScreensMsgIn;
import org.lordelio.model.common.ConnectionHandshakeMsg;
import org.lordelio.model.common.TabStateMsg;
import org.lordelio.model.common.UserScreenInfoMsg;
import org.lordelio.stubs.StubPaintDispatcher;
import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.api.browser.UserScreen;
import org.lordelio.toolkit.api.browser.UserScreenOrientation;
import org.lordelio.toolkit.util.Services;
import org.lordelio.toolkit.util.Util;
import org.lordelio.util.PendingRenderFrame;

import sun.awt.DisplayChangedListener;

public class WebGraphicsEnvironmentTest {

    /**
     * Shared with the rest of the toolkit, so whatever a test leaves behind is seen by the next
     * test unless it is removed.
     */
    private final WebGraphicsEnvironment ge = Util.getWebToolkit().getWebGraphicsEnvironment();

    @Before
    @After
    public void clear() {
        ge.removeAllScreens();
        ge.removeMirrorScreen();
        ge.updateUserScreens(new UserScreensMsgIn());
        Services.getConnectionService().disconnectAll(null);
        StubPaintDispatcher.clearNotifications();
    }

    /**
     * Every tab built here is Connected, and a Primary origin makes it the primary screen.
     */
    private static TabStateMsg tab(String id, int w, int h, float dpr, TabStateMsg.Origin origin) {
        TabStateMsg m = new TabStateMsg();
        m.setId(id);
        m.setState(TabStateMsg.State.Connected);
        m.setOrigin(origin);
        m.setDpr(dpr);
        m.setDesktopWidth(w);
        m.setDesktopHeight(h);
        return m;
    }

    private static UserScreenInfoMsg info(String label, int w, int h, String orientation) {
        UserScreenInfoMsg i = new UserScreenInfoMsg();
        i.setLabel(label);
        i.setWidth(w);
        i.setHeight(h);
        i.setOrientation(orientation);
        return i;
    }

    private Dimension size(String id) {
        return ge.getScreenConfig(id).getScreenSize();
    }

    @Test
    public void tabScreensAnswerTheQueries() {
        // The maximum size takes width and height separately: 1024 from the first screen and 900
        // from the second.
        ge.addScreen(tab("e1_suffA", 1024, 768, 1, Primary));
        ge.addScreen(tab("e2_suffB", 800, 900, 1, Undocked));

        GraphicsDevice[] devices = ge.getScreenDevices();
        assertEquals(new HashSet<>(Arrays.asList("e1_suffA", "e2_suffB")),
                Arrays.stream(devices).map(d -> ((WebScreenDevice) d).getTabId()).collect(Collectors.toSet()));
        assertEquals(new Dimension(1024, 900), ge.getMaxScreenSize());
        assertEquals(Collections.singletonList("e2_suffB"), ge.getAllConnectedTabIds("suffB"));
        assertEquals("e1_suffA", ge.getPrimaryScreenIdIfConnected());
        // The primary spans x 0 to 1023 and y 0 to 767, and the undocked screen covers x 10000 and
        // is 900 high. So 1024,10 and 10000,900 fall just outside, because right and lower edges
        // are exclusive.
        assertEquals("e1_suffA", ge.getScreenAtPoint(1023, 767).getTabId());
        assertEquals("e2_suffB", ge.getScreenAtPoint(10000, 899).getTabId());
        assertNull(ge.getScreenAtPoint(1024, 10));
        assertNull(ge.getScreenAtPoint(10000, 900));
        // The default size is the primary screen's, and it falls back to 320x240 once that screen
        // is removed.
        assertEquals(new Dimension(1024, 768), ge.getDefaultScreenSize());

        ge.removeScreen("e1_suffA");
        assertEquals(1, ge.getScreenDevices().length);
        assertNull(ge.getPrimaryScreenIdIfConnected());
        assertNull(ge.getScreenAtPoint(10, 10));
        assertEquals(new Dimension(320, 240), ge.getDefaultScreenSize());
    }

    @Test
    public void sizesAreFlooredAndFreedOffsetsReused() {
        // Each dimension is raised to at least 320 by 240 on its own: 100x50 becomes 320x240 and
        // 200x1000 becomes 320x1000. Re-adding the same id updates its screen.
        ge.addScreen(tab("e3_s", 100, 50, 1, Primary));
        assertEquals(new Dimension(320, 240), size("e3_s"));
        ge.addScreen(tab("e3_s", 200, 1000, 1, Primary));
        assertEquals(new Dimension(320, 1000), size("e3_s"));

        // e4 takes offset index 1 and e5 index 2. After e4 is removed, e6 reuses index 1 rather
        // than taking 3, and its bounds start at x = 1 × 10000.
        ge.addScreen(tab("e4_s", 400, 300, 1, Undocked));
        ge.addScreen(tab("e5_s", 400, 300, 1, Undocked));
        assertEquals(2, ge.getScreenConfig("e5_s").getOffsetIndex());
        ge.removeScreen("e4_s");
        ge.addScreen(tab("e6_s", 400, 300, 1, Undocked));
        assertEquals(1, ge.getScreenConfig("e6_s").getOffsetIndex());
        assertEquals(10000, ge.getScreenConfig("e6_s").getBounds().x);
    }

    @Test
    public void dprOnlyChangeRepaintsWithoutNotifyingScreenListeners() {
        AtomicInteger changes = new AtomicInteger();
        DisplayChangedListener listener = new DisplayChangedListener() {
            public void displayChanged() {
                changes.incrementAndGet();
            }

            public void paletteChanged() {
            }
        };
        ge.addScreen(tab("e7_s", 1000, 700, 1, Primary));
        ge.addDisplayChangedListener(listener);
        // Cleared after the first add so only the updates below are counted.
        StubPaintDispatcher.clearNotifications();

        // Only the dpr changes, from 1 to 2.6: the real dpr stays 2.6, pngDpr becomes the whole
        // number 3 and the size is unchanged. One paint notification and one listener call follow.
        ge.addScreen(tab("e7_s", 1000, 700, 2.6f, Primary));
        assertEquals(2.6f, ge.getScreenConfig("e7_s").getRealDpr(), 0);
        assertEquals(3f, ge.getScreenConfig("e7_s").pngDpr, 0);
        assertEquals(new Dimension(1000, 700), size("e7_s"));
        assertEquals(Collections.singletonList("paint: screen size changed e7_s"), StubPaintDispatcher.notifications());
        assertEquals(1, changes.get());

        // An identical message fires neither the listener nor the paint dispatcher.
        ge.addScreen(tab("e7_s", 1000, 700, 2.6f, Primary));
        assertEquals(1, changes.get());
        assertEquals(1, StubPaintDispatcher.notifications().size());

        // A width change raises the listener count by two, from 1 to 3, and adds one paint
        // notification.
        ge.addScreen(tab("e7_s", 1100, 700, 2.6f, Primary));
        assertEquals(3, changes.get());
        assertEquals(2, StubPaintDispatcher.notifications().size());
        // clear() does not remove listeners, so this one must be removed before the test ends.
        ge.removeDisplayChangedListener(listener);
    }

    @Test
    public void mirrorScreenCountsOnlyWithoutTabScreens() {
        // The 900x100 mirror desktop is raised to 900x240, as for a tab screen.
        ConnectionHandshakeMsg h = new ConnectionHandshakeMsg();
        h.setTabId("e8_mirror");
        h.setDesktopWidth(900);
        h.setDesktopHeight(100);
        h.setCurrentDpr(1);
        ge.addOrUpdateMirrorScreen(h);
        assertEquals(Collections.singleton("e8_mirror"), ge.getAllConnectedTabIdsIncludeMirror());
        assertTrue(ge.isScreenActive("e8_mirror"));
        assertEquals(new Dimension(900, 240), ((WebScreenDevice) ge.getScreenDevices()[0]).getScreenSize());
        assertEquals(Collections.singletonList("paint: screen size changed e8_mirror"), StubPaintDispatcher.notifications());
        // One unacknowledged frame already fails the strict readiness check.
        ge.pushPendingRenderFrame("e8_mirror", "m1", 10);
        assertFalse(ge.isTabReadyToReceive("e8_mirror", true));

        // A tab screen pushes the mirror out, so it is no longer listed or active. Popping its
        // frames then gives null, not the empty list that an unknown frame id gives on a known
        // tab.
        ge.addScreen(tab("e9_s", 500, 500, 1, Primary));
        assertEquals(Collections.singleton("e9_s"), ge.getAllConnectedTabIdsIncludeMirror());
        assertFalse(ge.isScreenActive("e8_mirror"));
        assertNull(ge.popPendingRenderFrames("e8_mirror", "m1"));
        StubPaintDispatcher.clearNotifications();
        // A mirror update while a tab screen exists sends no paint notification, yet the new id is
        // still taken as the mirror's.
        h.setTabId("e10_mirror");
        ge.addOrUpdateMirrorScreen(h);
        assertTrue(StubPaintDispatcher.notifications().isEmpty());
        assertTrue(ge.isMirrorTabId("e10_mirror"));
    }

    @Test
    public void connectedStateFollowsTheConnection() {
        WebToolkit tk = Util.getWebToolkit();
        ge.addScreen(tab("e11_s", 500, 500, 1, Primary));
        ge.addScreen(tab("e12_s", 500, 500, 1, Undocked));
        Services.getConnectionService().connect("e12_s");
        // The Connected state in the tab messages is not what counts. After
        // reloadInstanceTabsConnectedState the lists follow the connection service, so the
        // unconnected primary e11_s yields no primary id.
        ge.reloadInstanceTabsConnectedState();
        assertEquals(Collections.singletonList("e12_s"), ge.getAllConnectedTabIds());
        assertNull(ge.getPrimaryScreenIdIfConnected());
        assertTrue(tk.hasAnyConnectedTabsExcept("e11_s"));
        tk.setTabClosing("e12_s");
        assertFalse(tk.hasAnyConnectedTabsExcept("e11_s"));

        // Now the filter s returns only e11_s, though e12_s matches it too, because e12_s is
        // disconnected.
        Services.getConnectionService().disconnectAll(null);
        Services.getConnectionService().connect("e11_s");
        ge.reloadInstanceTabsConnectedState();
        assertEquals(Collections.singletonList("e11_s"), ge.getAllConnectedTabIds("s"));
        assertEquals("e11_s", ge.getPrimaryScreenIdIfConnected());
    }

    @Test
    public void userScreensAreReplacedAndOrientationsMapped() {
        ge.addScreen(tab("e13_s", 500, 500, 1, Primary));
        UserScreensMsgIn m = new UserScreensMsgIn();
        m.setTabId("e13_s");
        m.setCurrentScreen(info("cur", 1920, 1080, null));
        // Unknown orientation text such as upside maps to null, and the order of the infos is
        // kept.
        m.setUserScreenInfos(Arrays.asList(info("a", 1920, 1080, "landscape-primary"), info("b", 1080, 1920, "portrait-secondary"), info("c", 1, 1, "upside")));
        ge.updateUserScreens(m);
        List<UserScreen> screens = ge.getAllUserScreens();
        assertEquals(Arrays.asList("a", "b", "c"), screens.stream().map(UserScreen::getLabel).collect(Collectors.toList()));
        assertEquals(Arrays.asList(UserScreenOrientation.landscapePrimary, UserScreenOrientation.portraitSecondary, null),
                screens.stream().map(UserScreen::getOrientation).collect(Collectors.toList()));
        assertEquals(new Dimension(1920, 1080), ge.getDefaultUserScreenSize());

        // A message with no tab id still replaces the whole list.
        m.setTabId(null);
        m.setUserScreenInfos(Collections.singletonList(info("d", 800, 600, "landscape-secondary")));
        ge.updateUserScreens(m);
        assertEquals(1, ge.getAllUserScreens().size());
        assertEquals(UserScreenOrientation.landscapeSecondary, ge.getAllUserScreens().get(0).getOrientation());
        m.setUserScreenInfos(null);
        ge.updateUserScreens(m);
        assertTrue(ge.getAllUserScreens().isEmpty());
    }

    @Test
    public void frameFlowControl() throws InterruptedException {
        String t = "e14_s";
        ge.addScreen(tab(t, 500, 500, 1, Primary));
        // With nothing pending the strict check passes. With three frames pending it fails, while
        // the lenient check (false) still passes.
        assertTrue(ge.isTabReadyToReceive(t, true));
        ge.pushPendingRenderFrame(t, "f1", 11);
        ge.pushPendingRenderFrame(t, "f2", 22);
        ge.pushPendingRenderFrame(t, "f3", 33);
        assertFalse(ge.isTabReadyToReceive(t, true));
        assertTrue(ge.isTabReadyToReceive(t, false));

        // Acknowledging f2 pops every frame up to and including it, in push order with sizes kept,
        // and leaves f3 pending.
        List<PendingRenderFrame> acked = ge.popPendingRenderFrames(t, "f2");
        assertEquals(Arrays.asList("f1", "f2"), acked.stream().map(PendingRenderFrame::getFrameId).collect(Collectors.toList()));
        assertEquals(22, acked.get(1).getMsgSize());
        assertTrue(ge.popPendingRenderFrames(t, "f9").isEmpty());
        // One pending frame is ready under limit 2 but not under limit 0. Further down, with none
        // pending, limit 0 is ready again.
        ge.updatePendingAckLimit(t, 2);
        assertTrue(ge.isTabReadyToReceive(t, true));
        ge.updatePendingAckLimit(t, 0);
        assertFalse(ge.isTabReadyToReceive(t, true));

        // The pause makes f3 older than the 200 ms timeout, while the freshly pushed f4 is not.
        Thread.sleep(300);
        ge.pushPendingRenderFrame(t, "f4", 44);
        assertEquals(Collections.singletonList("f3"),
                ge.popTimedOutPendingRenderFrames(t, 200).stream().map(PendingRenderFrame::getFrameId).collect(Collectors.toList()));
        assertEquals("f4", ge.popPendingRenderFrames(t, "f4").get(0).getFrameId());
        assertTrue(ge.isTabReadyToReceive(t, true));

        // setTabReadyToReceive records when it ran, so the stored time falls between the two
        // readings. A tab never seen reports 0.
        long before = System.nanoTime();
        assertTrue(ge.getTabLastReadyStateTimeNano(t) < before);
        ge.setTabReadyToReceive(t, false);
        long after = System.nanoTime();
        assertFalse(ge.isTabReadyToReceive(t, false));
        long ready = ge.getTabLastReadyStateTimeNano(t);
        assertTrue(ready >= before && ready <= after);
        assertEquals(0, ge.getTabLastReadyStateTimeNano("e15_none"));
    }
}
