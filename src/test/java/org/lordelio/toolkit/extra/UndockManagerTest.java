/*
 * Drives UndockManager against tabs registered as screens in the web graphics environment. A
 * window shown in one tab can be moved into another tab by an undock request, and docked back into
 * its parent tab. Requests for tabs that are not yet present wait for the tab until they expire.
 * Owned dialogs move with their owner, and a forced dock must not deadlock against the undock
 * checker. Closing an undocked window closes its tab, but only while another tab is connected.
 * Further tests cover WebWindowConfig's tab history, dock mode and auto-undock expiry, and
 * decoration button state changes.
 */
package org.lordelio.toolkit.extra;

import static org.junit.Assert.*;
import static org.lordelio.toolkit.WebWindowConfig.DecorationPartState.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.lordelio.dispatch.PaintDispatcher;
import org.lordelio.model.common.ConnectionHandshakeMsg;
import org.lordelio.model.common.TabStateMsg;
import org.lordelio.stubs.StubPaintDispatcher;
import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.WebWindowConfig;
import org.lordelio.toolkit.WebWindowConfig.DecorationButtonStates;
import org.lordelio.toolkit.WebWindowPeer;
import org.lordelio.toolkit.ge.WebGraphicsEnvironment;
import org.lordelio.toolkit.util.Util;

// Expiry, delay and checker settings are read once at class load: they take effect only if this class loads
// UndockManager and WebWindowConfig first; otherwise the bounded waits cover the defaults.
public class UndockManagerTest {
	/**
	 * Request expiry 1500 ms, delay after close 300 ms, checker interval 100 ms.
	 */
	private static final String[] PROPS = { "lordelio.undock.requestExpiration", "lordelio.undock.delayAfterClose", "lordelio.closeTab.checkerInterval" };
	static {
		System.setProperty(PROPS[0], "1500");
		System.setProperty(PROPS[1], "300");
		System.setProperty(PROPS[2], "100");
	}
	private static final String DOCK = "paint: window dock state changed";
	private final List<Window> windows = new ArrayList<>();
	private final List<String> tabs = new ArrayList<>();

	@AfterClass
	public static void clearProps() {
		for (String p : PROPS) {
			System.clearProperty(p);
		}
	}

	@After
	public void cleanUp() throws Exception {
		SwingUtilities.invokeAndWait(() -> windows.forEach(Window::dispose));
		tabs.forEach(ge()::removeScreen);
	}

	private static WebGraphicsEnvironment ge() {
		return Util.getWebToolkit().getWebGraphicsEnvironment();
	}

	private static UndockManager um() {
		return UndockManager.getInstance();
	}

	private static WebWindowConfig cfg(Window w) {
		return WindowManager.getInstance().findWindowConfig(w, false);
	}

	/**
	 * Tab screens sit side by side, 10000 pixels per offset index. A window at local x 10 in a tab
	 * therefore has screen x = x(tab) + 10.
	 */
	private static int x(String tab) {
		return ge().getScreenConfig(tab).getOffsetIndex() * 10000;
	}

	/**
	 * Registers a connected primary 800x600 screen at dpr 1 under the given id. Each test uses its
	 * own "_sN" suffix on its ids.
	 */
	private String tab(String id) {
		TabStateMsg m = new TabStateMsg();
		m.setId(id);
		m.setState(TabStateMsg.State.Connected);
		m.setOrigin(TabStateMsg.Origin.Primary);
		m.setDpr(1);
		m.setDesktopWidth(800);
		m.setDesktopHeight(600);
		ge().addScreen(m);
		tabs.add(id);
		return id;
	}

	/**
	 * Every window starts at (50, 60) with size 200x150. The Robot waits until native events have
	 * been handled.
	 */
	private <T extends Window> T show(T w) throws Exception {
		windows.add(w);
		SwingUtilities.invokeAndWait(() -> {
			w.setBounds(50, 60, 200, 150);
			w.setVisible(true);
		});
		new Robot().waitForIdle();
		return w;
	}

	// the checker posts its EDT work while holding webPaintLock, so taking the lock then flushing the EDT (and the
	// X server's replies, which can move a window) sees it done
	private static void await(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		synchronized (PaintDispatcher.webPaintLock) {
		}
		SwingUtilities.invokeAndWait(() -> {
		});
		new Robot().waitForIdle();
	}

	/**
	 * StubPaintDispatcher collects notification lines, and this checks for an exact match.
	 */
	private static boolean told(String line) {
		return StubPaintDispatcher.notifications().contains(line);
	}

	private static void close(Window w) throws Exception {
		// The peer is read before dispose, while the window still has one, so that windowClosed
		// can be given it.
		WebWindowPeer peer = (WebWindowPeer) WebToolkit.targetToPeer(w);
		SwingUtilities.invokeAndWait(w::dispose);
		um().windowClosed(peer);
	}

	@Test
	public void undocksIntoRequestedTabAndDocksBack() throws Exception {
		String a = tab("dA_s1"), b = tab("dB_s1");
		JFrame f = show(new JFrame());
		um().renderWindowInTab(f, a, new Point(10, 20));
		await(() -> true, 0);
		WebWindowConfig c = cfg(f);
		assertEquals(a, c.getTabId());
		// Rendering in tab a at (10, 20) puts the window at (x(a) + 10, 20).
		assertEquals(new Point(x(a) + 10, 20), f.getLocation());
		StubPaintDispatcher.clearNotifications();
		um().registerUndockRequest(f, b, new Rectangle(30, 40, 220, 160), false);
		await(c::isUndocked, 5000);
		assertTrue(c.isUndocked());
		assertEquals(b, c.getTabId());
		assertEquals(a, c.getParentTabId());
		// The requested bounds (30, 40, 220, 160) land in tab b's space as (x(b) + 30, 40, 220,
		// 160). Tab a becomes the parent.
		assertEquals(new Rectangle(x(b) + 30, 40, 220, 160), f.getBounds());
		assertTrue(told(DOCK));
		// Docking with no tab id goes back to the parent tab a at local (5, 6) and clears the
		// parent.
		assertTrue(um().dockWindow(f, 5, 6, null, false));
		await(() -> true, 0);
		assertFalse(c.isUndocked());
		assertEquals(a, c.getTabId());
		assertNull(c.getParentTabId());
		assertEquals(new Point(x(a) + 5, 6), f.getLocation());
	}

	@Test
	public void ownedDialogMovesWithItsOwner() throws Exception {
		String a = tab("dA_s2"), b = tab("dB_s2");
		JFrame f = show(new JFrame());
		JDialog d = show(new JDialog(f));
		um().renderWindowInTab(d, a, new Point(40, 50));
		um().renderWindowInTab(f, a, new Point(10, 20));
		um().registerUndockRequest(f, b, new Rectangle(0, 0, 200, 150), false);
		await(() -> cfg(f).isUndocked(), 5000);
		WebWindowConfig dc = cfg(d);
		assertEquals(b, dc.getTabId());
		assertEquals(a, dc.getParentTabId());
		assertFalse(dc.isUndocked());
		assertEquals(new Point(x(b), 0), f.getLocation());
		// The dialog was 30 right of and 30 below its owner, (40, 50) against (10, 20). It keeps
		// that offset after the move: the owner goes to (x(b), 0) and the dialog to (x(b) + 30,
		// 30). It follows into tab b without being undocked itself.
		assertEquals(new Point(x(b) + 30, 30), d.getLocation());
		assertTrue(um().dockWindow(f, 100, 100, null, false));
		await(() -> true, 0);
		assertEquals(a, dc.getTabId());
		// Docking the owner at (100, 100) brings the dialog back to tab a at (130, 130), the same
		// 30, 30 offset.
		assertEquals(new Point(x(a) + 130, 130), d.getLocation());
	}

	@Test
	public void requestsWaitForTheirTabUntilExpiryAndDockRefusesMissingTabs() throws Exception {
		String a = tab("dA_s3");
		JFrame f = show(new JFrame()), g = show(new JFrame());
		um().renderWindowInTab(f, a, null);
		um().renderWindowInTab(g, a, null);
		WebWindowConfig cf = cfg(f), cg = cfg(g);
		// dockWindow returns false for a tab that does not exist, and for a window that was never
		// undocked. Either way the window stays in tab a.
		assertFalse(um().dockWindow(f, 0, 0, "dNone_s3", true));
		assertFalse(um().dockWindow(f, 0, 0, null, false));
		assertEquals(a, cf.getTabId());
		cf.setShouldAutoUndock(true);
		um().registerUndockRequest(f, "dNever_s3", new Rectangle(0, 0, 100, 100), false);
		um().registerUndockRequest(g, "dC_s3", new Rectangle(0, 0, 100, 100), false);
		Thread.sleep(300);
		assertFalse(cg.isUndocked());
		// g's request waits 300 ms without effect and is carried out once tab dC_s3 appears.
		tab("dC_s3");
		await(cg::isUndocked, 5000);
		assertEquals("dC_s3", cg.getTabId());
		assertTrue(cf.isShouldAutoUndock());
		// No tab "dNever_s3" is ever added. Once f's request expires, its auto-undock flag is
		// cleared and f stays docked in a.
		await(() -> !cf.isShouldAutoUndock(), 12000);
		assertFalse(cf.isShouldAutoUndock());
		assertFalse(cf.isUndocked());
		assertEquals(a, cf.getTabId());
	}

	// a forced dock takes the paint lock, then the request map's lock: the checker, waiting for the paint lock, must hold
	// neither (holding the map would deadlock them, so it is checked before docking)
	@Test
	public void forcedDockGoesThroughWhileTheCheckerWaitsForThePaintLock() throws Exception {
		String a = tab("dA_s5"), b = tab("dB_s5");
		JFrame f = show(new JFrame());
		um().renderWindowInTab(f, a, null);
		um().registerUndockRequest(f, "dNever_s5", new Rectangle(0, 0, 100, 100), false);
		// While the test holds the paint lock, the checker, which has a pending request for a tab
		// that never appears, blocks on it. The loop spins for up to 3 s to find it BLOCKED.
		synchronized (PaintDispatcher.webPaintLock) {
			Thread checker = null;
			for (long end = System.currentTimeMillis() + 3000; checker == null && System.currentTimeMillis() < end;) {
				checker = Thread.getAllStackTraces().keySet().stream()
						.filter(t -> t.getName().equals("Lordelio Undock Checker") && t.getState() == Thread.State.BLOCKED).findFirst().orElse(null);
			}
			assertNotNull(checker);
			ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] { checker.getId() }, true, false)[0];
			// getThreadInfo with lockedMonitors true lists every monitor the checker holds, and
			// the test requires none.
			assertEquals(0, info.getLockedMonitors().length);
			// This thread already owns the paint lock, and Java monitors are reentrant, so the
			// forced dock into b gets through at once.
			assertTrue(um().dockWindow(f, 0, 0, b, true));
		}
		assertEquals(b, cfg(f).getTabId());
	}

	@Test
	public void closedUndockedWindowClosesItsTabOnlyWhileAnotherIsConnected() throws Exception {
		String a = tab("dA_s4"), c = tab("dC_s4");
		JFrame f = show(new JFrame()), g = show(new JFrame()), h = show(new JFrame());
		WindowManager wm = WindowManager.getInstance();
		// h is docked in tab c, f is undocked in c and g is undocked in a.
		wm.getOrCreateWindowConfig(h).setTabId(c);
		for (JFrame w : new JFrame[] { f, g }) {
			wm.getOrCreateWindowConfig(w).setTabId(w == f ? c : a);
			wm.getOrCreateWindowConfig(w).setUndocked(true);
		}
		StubPaintDispatcher.clearNotifications();
		close(h);
		// Closing the docked h leaves tab c open.
		assertFalse(told("paint: tab closed " + c));
		close(f);
		assertTrue(told("paint: tab closed " + c));
		// Closing the undocked f closes c while a is connected, and drops f's window config.
		assertNull(cfg(f));
		close(g);
		// Closing g does not close a at once. Only after another tab, dE_s4, connects does a close
		// notification for a arrive, within 4 s.
		assertFalse(told("paint: tab closed " + a));
		tab("dE_s4");
		await(() -> told("paint: tab closed " + a), 4000);
		assertTrue(told("paint: tab closed " + a));
	}

	@Test
	public void windowConfigKeepsTabHistoryDockModeAndAutoUndockExpiry() throws Exception {
		WebWindowConfig c = new WebWindowConfig(null);
		c.setTabId("t1_s1");
		assertNull(c.getLastTabId());
		// The security suffix is the part after the underscore: "t1_s1" gives "s1".
		assertEquals("s1", c.getSecuritySuffix());
		c.markRequestedAutoUndockAfterClose(true);
		c.setTabId("t2_s2");
		assertEquals("t1_s1", c.getLastTabId());
		assertEquals("s1", c.getLastSecuritySuffix());
		// Switching tabs records the previous one as last and clears the pending auto-undock time.
		assertNull(c.getRequestedAutoUndockAfterCloseNanoTime());
		ConnectionHandshakeMsg m = new ConnectionHandshakeMsg();
		m.setTabId("dM_s9");
		m.setDesktopWidth(800);
		m.setDesktopHeight(600);
		m.setCurrentDpr(1);
		ge().addOrUpdateMirrorScreen(m);
		try {
			c.setTabId("dM_s9");
			c.setTabId("t3");
		} finally {
			ge().removeMirrorScreen();
		}
		// After moving through the mirror tab "dM_s9" to "t3", the last tab is still t2_s2, so the
		// mirror tab is not recorded. "t3" has no underscore and so no suffix.
		assertEquals("t2_s2", c.getLastTabId());
		assertEquals("s2", c.getLastSecuritySuffix());
		assertNull(c.getSecuritySuffix());

		c.setParentTabId("p");
		c.setUndocked(true);
		System.setProperty("lordelio.dockMode", "NONE");
		try {
			// With dock mode NONE, setUndocked(false) changes nothing. Without it, docking clears
			// undocked and the parent tab together.
			c.setUndocked(false);
		} finally {
			System.clearProperty("lordelio.dockMode");
		}
		assertTrue(c.isUndocked());
		assertEquals("p", c.getParentTabId());
		c.setUndocked(false);
		assertFalse(c.isUndocked());
		assertNull(c.getParentTabId());

		assertFalse(c.isRequestedAutoUndockAfterCloseExpired());
		c.markRequestedAutoUndockAfterClose(true);
		Long t = c.getRequestedAutoUndockAfterCloseNanoTime();
		// Marking again keeps the first timestamp, so repeated marks do not extend the expiry.
		c.markRequestedAutoUndockAfterClose(true);
		assertEquals(t, c.getRequestedAutoUndockAfterCloseNanoTime());
		assertFalse(c.isRequestedAutoUndockAfterCloseExpired());
		await(c::isRequestedAutoUndockAfterCloseExpired, 7000);
		assertTrue(c.isRequestedAutoUndockAfterCloseExpired());
		c.markRequestedAutoUndockAfterClose(false);
		// Marking false clears the expiry.
		assertFalse(c.isRequestedAutoUndockAfterCloseExpired());
	}

	@Test
	public void decorationButtonsChangeOnlyFromTheGivenState() {
		// All button parts start inactive. Then hide is set to hovered and close to pressed.
		DecorationButtonStates s = new DecorationButtonStates(inactive);
		s.setHide(hovered);
		s.setClose(pressed);
		s.activate();
		assertEquals(active, s.getDockUndock());
		// activate moves only the inactive parts, such as dock/undock and maximize, to active.
		// Hide stays hovered.
		assertEquals(active, s.getMaximize());
		assertEquals(hovered, s.getHide());
		assertTrue(s.resetHoverAll(active));
		// resetHoverAll turns the hovered hide into active and returns true. The second call finds
		// nothing hovered and returns false.
		assertFalse(s.resetHoverAll(active));
		s.deactivate();
		assertEquals(inactive, s.getHide());
		// deactivate moves active parts to inactive but leaves the pressed close as it is.
		// resetPressedAll then turns close inactive.
		assertEquals(pressed, s.getClose());
		assertTrue(s.resetPressedAll(inactive));
		assertEquals(inactive, s.getClose());
	}
}
