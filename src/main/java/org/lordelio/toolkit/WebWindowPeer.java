/*
 * Peer of one window: it finds the tab that shows the window through WindowManager's config and
 * repaints the window's decoration.
 */
package org.lordelio.toolkit;

import java.awt.Window;

import org.lordelio.toolkit.extra.WindowManager;
import org.lordelio.toolkit.util.Services;

public class WebWindowPeer extends WebComponentPeer {

	public WebWindowPeer(Window target) {
		super(target);
	}

	/**
	 * The tab that shows the window, from its WebWindowConfig.
	 */
	public String getTabId() {
		Window w = (Window) getTarget();
		// Null when the window is gone or has no config; the lookup leaves the config in place.
		WebWindowConfig config = w == null ? null : WindowManager.getInstance().findWindowConfig(w, false);
		return config == null ? null : config.getTabId();
	}

	public void updateWindowDecorationImage() {
		Window w = (Window) getTarget();
		if (w == null) {
			return;
		}
		// Marks the decoration of the current surface dirty before asking the window to repaint.
		Services.getDirectDrawService().markWindowDecorationDirty(surface, this);
		w.repaint();
	}
}
