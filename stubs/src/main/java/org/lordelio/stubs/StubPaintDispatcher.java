// Stand-in for the renderer's paint dispatcher: the real one tells browser tabs what to paint; this one prints and keeps what they would be told.
package org.lordelio.stubs;

import java.util.ArrayList;
import java.util.List;

import org.lordelio.dispatch.PaintDispatcher;
import org.lordelio.toolkit.WebWindowPeer;

public class StubPaintDispatcher implements PaintDispatcher {
	private static final List<String> notifications = new ArrayList<String>();

	public static synchronized List<String> notifications() {
		return new ArrayList<String>(notifications);
	}

	public static synchronized void clearNotifications() {
		notifications.clear();
	}

	/**
	 * Only records and prints, while the real dispatcher tells browser tabs what to paint.
	 */
	private static synchronized void notify(String line) {
		notifications.add(line);
		System.out.println(line);
	}

	@Override
	public void executeWhenTabIsReady(String tabId, Runnable action) {
		action.run();
	}

	@Override
	public void notifyRequestUndock(WebWindowPeer peer, boolean undock) {
		notify("paint: request " + (undock ? "undock " : "dock ") + (peer == null ? null : peer.getGuid()));
	}

	@Override
	public void notifyWindowDockStateChanged() {
		notify("paint: window dock state changed");
	}

	@Override
	public void notifyTabClosed(String tabId) {
		notify("paint: tab closed " + tabId);
	}

	@Override
	public void notifyWindowRepaintAll() {
		notify("paint: repaint all windows");
	}

	@Override
	public void notifyScreenSizeChanged(String tabId) {
		notify("paint: screen size changed " + tabId);
	}
}
