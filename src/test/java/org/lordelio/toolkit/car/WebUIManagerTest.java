/*
 * Exercises the shared WebUIManager singleton. A HtmlPanelImpl painted through StubWebGraphics is
 * registered under its window's guid, and each mergeStates call replaces a component's state with
 * the difference from what was sent before. The tests also cover replaceState, the migrated flag,
 * dropping removed components, the diff rules of the render and tree state messages, and how a
 * wrapper is clipped to its scroll pane's viewport.
 */
package org.lordelio.toolkit.car;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.*;
import java.util.List;

import javax.swing.*;

import org.junit.After;
import org.junit.Test;
import org.lordelio.component.HtmlPanelImpl;
import org.lordelio.model.appframe.out.*;
import org.lordelio.stubs.StubWebGraphics;
import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.WebWindowPeer;
import org.lordelio.toolkit.car.ui.LordelioHtmlPanelUI;
import org.lordelio.toolkit.migration.SwingWebComponentNode;
import org.lordelio.toolkit.util.Util;

public class WebUIManagerTest {
	/**
	 * State in the singleton carries over between tests, so each test uses its own frames and
	 * panels.
	 */
	private final WebUIManager m = WebUIManager.getInstance();
	private final List<JFrame> frames = new ArrayList<>();

	@After
	public void dispose() throws Exception {
		SwingUtilities.invokeAndWait(() -> frames.forEach(Window::dispose));
	}

	/**
	 * Builds, sizes (300x200), shows and validates the frame on the EDT, and records it so dispose
	 * can close it afterwards.
	 */
	private JFrame show(Component c) throws Exception {
		JFrame f = new JFrame();
		frames.add(f);
		SwingUtilities.invokeAndWait(() -> {
			f.getContentPane().add(c);
			f.setSize(300, 200);
			f.setVisible(true);
			f.validate();
		});
		return f;
	}

	/**
	 * The window peer's guid is the key under which getWebComponents groups a window's components.
	 */
	private static String guid(JFrame f) {
		return ((WebWindowPeer) WebToolkit.targetToPeer(f)).getGuid();
	}

	/**
	 * Painting through StubWebGraphics makes the panel's UI take its web path. A plain Graphics2D
	 * does not, as plainGraphicsPaintsAPlainPanel shows.
	 */
	private static void paintWeb(JComponent c) throws Exception {
		BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> c.paint(new StubWebGraphics(img.createGraphics())));
	}

	/**
	 * Wraps one component message in a one-window frame and merges it. The state returned is what
	 * mergeStates leaves in the message: the full state on the first merge, and only the changes
	 * after that.
	 */
	private WebComponentStateChangeMsgOut merge(JFrame f, Component c) throws Exception {
		// A one-element array lets the EDT lambda hand its result back.
		WebComponentMsgOut[] msg = new WebComponentMsgOut[1];
		SwingUtilities.invokeAndWait(() -> msg[0] = new SwingWebComponentNode(c).createMessage(f, WebComponentType.internalWeb, guid(f), null, 0, new Point(0, 0), false));
		WindowMsgOut w = new WindowMsgOut();
		w.setId(guid(f));
		w.setWebComponents(new ArrayList<>(List.of(msg[0])));
		AppFrameMsgOut frame = new AppFrameMsgOut();
		frame.setWindows(new ArrayList<>(List.of(w)));
		m.mergeStates(frame);
		return msg[0].getState();
	}

	private Set<Component> webComponents(JFrame f) {
		// A window with no registered components yields an empty set rather than null.
		return m.getWebComponents().getOrDefault(guid(f), Collections.emptySet());
	}

	@Test
	public void htmlPanelIsPaintedForTheWebAndMergedAsDiffs() throws Exception {
		HtmlPanelImpl panel = new HtmlPanelImpl("my-widget");
		JFrame f = show(panel);
		assertTrue(panel.getUI() instanceof LordelioHtmlPanelUI);
		paintWeb(panel);
		assertEquals(Collections.singleton(panel), webComponents(f));

		WebComponentStateChangeMsgOut diff = merge(f, panel);
		Map<String, String> props = diff.getRenderState().getProps();
		assertEquals("lordelio-htmlpanel", props.get(WebUIManager.PROP_WEB_COMPONENT));
		assertEquals("my-widget", props.get(WebUIManager.PROP_HTML_WEB_COMPONENT));
		assertEquals(Integer.valueOf(panel.getWidth()), diff.getTreeState().getWidth());
		assertEquals(WebComponentType.internalWeb, diff.getTreeState().getType());
		// A second merge with nothing changed leaves no render state at all.
		assertNull(merge(f, panel).getRenderState());
	}

	@Test
	public void plainGraphicsPaintsAPlainPanel() throws Exception {
		HtmlPanelImpl panel = new HtmlPanelImpl("plain");
		panel.setBackground(Color.RED);
		JFrame f = show(panel);
		BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
		boolean[] web = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = img.createGraphics();
			// paintWeb returns false for ordinary graphics, and the normal paint then fills the
			// panel with its red background, checked at pixel (5, 5).
			web[0] = ((LordelioHtmlPanelUI) panel.getUI()).paintWeb(g, panel);
			panel.paint(g);
		});
		assertFalse(web[0]);
		assertEquals(Color.RED.getRGB(), img.getRGB(5, 5));
		assertFalse(webComponents(f).contains(panel));
	}

	@Test
	public void replaceStateReachesSentAndCompleteCurrentState() throws Exception {
		HtmlPanelImpl sent = new HtmlPanelImpl("a"), unsent = new HtmlPanelImpl("b");
		JPanel both = new JPanel(new GridLayout(1, 2));
		both.add(sent);
		both.add(unsent);
		JFrame f = show(both);
		paintWeb(sent);
		merge(f, sent);
		// The test expects replaceState on an already sent component to update both the sent state
		// and the current state, so the next merge finds no render difference.
		m.replaceState(sent, "k", "v");
		assertNull(merge(f, sent).getRenderState());

		// The unsent panel is not registered yet. Only after it is painted does its first merge
		// carry the "k" key, with a null value, next to its own name.
		m.replaceState(unsent, Map.of("k", "v"));
		assertFalse(webComponents(f).contains(unsent));
		paintWeb(unsent);
		Map<String, String> props = merge(f, unsent).getRenderState().getProps();
		assertTrue(props.containsKey("k"));
		assertNull(props.get("k"));
		assertEquals("b", props.get(WebUIManager.PROP_HTML_WEB_COMPONENT));
	}

	@Test
	public void componentNoLongerMigratedIsPurged() throws Exception {
		HtmlPanelImpl panel = new HtmlPanelImpl("gone");
		JFrame f = show(panel);
		paintWeb(panel);
		merge(f, panel);
		// Clearing the migrated flag drops the panel from its window's set, and setting the flag
		// again does not bring it back. Only a new paint re-registers it, and the merge after that
		// carries the full props again, name included.
		m.setComponentMigrated(panel, false);
		assertFalse(webComponents(f).contains(panel));
		m.setComponentMigrated(panel, true);
		assertFalse(webComponents(f).contains(panel));
		paintWeb(panel);
		assertEquals("gone", merge(f, panel).getRenderState().getProps().get(WebUIManager.PROP_HTML_WEB_COMPONENT));
	}

	@Test
	public void removedComponentIsNotKeptByItsState() throws Exception {
		// An array slot lets the test drop its own strong reference after the lambda has captured
		// the slot.
		HtmlPanelImpl[] panel = { new HtmlPanelImpl("removed") };
		JFrame f = show(panel[0]);
		paintWeb(panel[0]);
		merge(f, panel[0]);
		WeakReference<Component> ref = new WeakReference<>(panel[0]);
		SwingUtilities.invokeAndWait(() -> {
			f.getContentPane().remove(panel[0]);
			f.dispose();
		});
		panel[0] = null;
		// Up to 50 GC rounds 20 ms apart. The panel must be collected, so the manager's stored
		// state does not hold it strongly.
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(ref.get());
	}

	@Test
	public void stateMessagesDiff() {
		WebComponentRenderStateMsgOut oldR = new WebComponentRenderStateMsgOut(), newR = new WebComponentRenderStateMsgOut();
		oldR.setProps(Map.of("same", "1", "changed", "2", "removed", "3"));
		newR.setProps(Map.of("same", "1", "changed", "4", "added", "5"));
		// "same" is left out, "changed" and "added" carry their new values, and "removed" maps to
		// null.
		Map<String, String> expected = new HashMap<>(Map.of("changed", "4", "added", "5"));
		expected.put("removed", null);
		assertEquals(expected, newR.getDiff(oldR).getProps());
		// A diff against null returns every prop, and a diff against itself returns null.
		assertEquals(oldR.getProps(), oldR.getDiff(null).getProps());
		assertNull(oldR.getDiff(oldR));

		WebComponentTreeStateMsgOut oldT = new WebComponentTreeStateMsgOut(), newT = new WebComponentTreeStateMsgOut();
		oldT.setName("n");
		oldT.setPosX(1);
		oldT.setWidth(10);
		newT.setPosX(2);
		newT.setWidth(10);
		newT.setOrder(3);
		WebComponentTreeStateMsgOut d = newT.getDiff(oldT);
		// Only changed fields are set: posX 1→2 and order unset→3. The equal width stays null.
		assertEquals(Integer.valueOf(2), d.getPosX());
		assertEquals(Integer.valueOf(3), d.getOrder());
		assertNull(d.getWidth());
		assertNull(d.getName());
		newT.setPosX(1);
		newT.setOrder(null);
		// With posX and order back to the old values, the only remaining difference is the name
		// "n" becoming null. The diff is still non-null even though getName reads null.
		assertNotNull(newT.getDiff(oldT));
		assertEquals(Integer.valueOf(10), newT.getDiff(null).getWidth());
		assertNull(oldT.getDiff(oldT));
	}

	@Test
	public void wrapperClipsToVisiblePartAndZeroSizeLeafHasNoMessage() throws Exception {
		// A 200x300 view inside a scroll pane, holding a child that is 0 wide.
		JPanel view = new JPanel(null), empty = new JPanel();
		view.setPreferredSize(new Dimension(200, 300));
		view.add(empty);
		empty.setBounds(10, 10, 0, 20);
		JScrollPane sp = new JScrollPane(view);
		JFrame f = show(sp);
		WebComponentTreeStateMsgOut[] t = new WebComponentTreeStateMsgOut[2];
		Object[] r = new Object[4];
		SwingUtilities.invokeAndWait(() -> {
			// Scrolls the view down 40 pixels, so its top sits 40 above the viewport.
			sp.getViewport().setViewPosition(new Point(0, 40));
			SwingWebComponentNode n = new SwingWebComponentNode(view);
			WebComponentMsgOut w = n.createMessage(f, WebComponentType.internalWrapper, "w", null, 0, new Point(5, 7), true);
			r[0] = w.getId();
			t[0] = w.getState().getTreeState();
			t[1] = n.createMessage(f, WebComponentType.internalWeb, "w", null, 0, new Point(0, 0), true).getState().getTreeState();
			r[1] = sp.getViewport().getExtentSize();
			r[2] = new SwingWebComponentNode(empty).createMessage(f, WebComponentType.internalWeb, "w", null, 0, new Point(0, 0), false);
			r[3] = new SwingWebComponentNode(empty).createMessage(f, WebComponentType.internalWeb, "w", null, 0, new Point(0, 0), true);
			Point s = view.getLocationOnScreen();
			Rectangle o = Util.getWebToolkit().getWebGraphicsEnvironment().getScreenConfiguration(null).getBounds();
			// Absolute positions are measured from the origin of the screen configuration's
			// bounds.
			assertEquals(s.y - o.y, (int) t[1].getAbsPosY());
		});
		Dimension extent = (Dimension) r[1];
		// The wrapper id is the view's identity hash followed by "-" and the given id.
		assertEquals(System.identityHashCode(view) + "-w", r[0]);
		assertEquals(Integer.valueOf(300), t[1].getHeight());
		assertEquals(t[1].getAbsPosX(), t[0].getAbsPosX());
		// The web message keeps the view's full 300 height at its unclipped position. The wrapper
		// starts 40 lower, at the top of the visible part, and takes the viewport's extent as its
		// size.
		assertEquals(t[1].getAbsPosY() + 40, (int) t[0].getAbsPosY());
		// The wrapper's posY is its absolute Y minus the 7 of the offset point passed in.
		assertEquals(t[0].getAbsPosY() - 7, (int) t[0].getPosY());
		assertEquals(Integer.valueOf(extent.width), t[0].getWidth());
		assertEquals(Integer.valueOf(extent.height), t[0].getHeight());
		// The zero-width child gives no message when the last argument is false, but does give one
		// when it is true.
		assertNull(r[2]);
		assertNotNull(r[3]);
	}
}
