/*
 * Holds the per-window state the web toolkit keeps for one window: docked or undocked, minimized,
 * the current and previous tab with their security suffixes, the parent tab, auto-undock flags,
 * and the state of four decoration buttons. The constructor takes the auto-undock flag from a
 * LordelioDockableWindow and sets every button to the window manager's decoration state for that
 * window. setTabId records the outgoing tab as the previous one, unless it was a mirror tab. It
 * also cancels any pending auto-undock-after-close request. That request is stamped with
 * System.nanoTime and expires against a millisecond delay read from settings once, when the class
 * loads.
 */
package org.lordelio.toolkit;

import java.awt.Point;
import java.awt.Window;
import java.util.concurrent.TimeUnit;

import org.lordelio.settings.AppProp;
import org.lordelio.settings.AppSettings;
import org.lordelio.toolkit.api.component.LordelioDockableWindow;
import org.lordelio.toolkit.util.Util;

public class WebWindowConfig {

	/**
	 * Delay in milliseconds, compared against the time elapsed since the request was marked. A
	 * value of zero makes every request count as expired at once.
	 */
	private static final Long autoUndockAfterCloseRequestExpiration = AppProp.getLong(AppSettings.UNDOCK_DELAY_AFTER_CLOSE);

	/**
	 * Boxed so that null means no override was ever set; the getter returns null until
	 * setUndecoratedOverride is called.
	 */
	private Boolean undecoratedOverride;
	private boolean undocked;
	private boolean minimized;
	private String tabId;
	private String securitySuffix;
	private boolean isMirrorTab;
	private String lastTabId;
	private String lastSecuritySuffix;
	private String parentTabId;
	private boolean shouldAutoUndock;
	private Point tabPosition;
	private DecorationButtonStates decorationButtonStates;
	private boolean hasBeenMoved;
	/**
	 * Null while no auto-undock-after-close request is pending. It is cleared by unmarking and by
	 * any change of an already set tab id.
	 */
	private Long requestedAutoUndockAfterCloseNanoTime;

	private boolean renderBlocked;

	public WebWindowConfig(Window w) {
		if (w instanceof LordelioDockableWindow && ((LordelioDockableWindow) w).isAutoUndock()) {
			shouldAutoUndock = true;
		}
		decorationButtonStates = new DecorationButtonStates(Util.getWebToolkit().getWindowManager().getWindowDecorationState(w));
	}

	public void setUndecoratedOverride(boolean undecorated) {
		this.undecoratedOverride = undecorated;
	}

	public void setUndocked(boolean undocked) {
		// When the dock mode is "NONE", the call is ignored and undocked keeps its earlier value,
		// false by default.
		if ("NONE".equals(Util.getDockMode())) {
			return;
		}
		this.undocked = undocked;
		// Docking again forgets the parent tab, so a later undock starts without a stale parent.
		if (!undocked) {
			setParentTabId(null);
		}
	}

	public void setTabId(String tabId) {
		// Only a replacement is recorded: the first call, with no current tab, leaves the last tab
		// fields and any pending request untouched.
		if (this.tabId != null) {
			// Example: the current tab is non-mirror "A" and setTabId("B") is called; lastTabId
			// becomes "A" with A's suffix. If "A" was a mirror tab, the last tab fields keep their
			// earlier values.
			if (!isMirrorTab) {
				this.lastTabId = this.tabId;
				this.lastSecuritySuffix = this.securitySuffix;
			}
			this.requestedAutoUndockAfterCloseNanoTime = null;
		}
		this.tabId = tabId;
		this.securitySuffix = Util.getSecuritySuffixFromTabId(tabId);
		// The mirror flag is computed for the new tab, so the next call decides by it whether this
		// tab is remembered.
		this.isMirrorTab = Util.getWebToolkit().isMirrorTabId(this.tabId);
	}

	public void setLastTabId(String lastTabId) {
		this.lastTabId = lastTabId;
		// The suffix is recomputed only for a non-null id; passing null leaves lastSecuritySuffix
		// as it was.
		if (lastTabId != null) {
			this.lastSecuritySuffix = Util.getSecuritySuffixFromTabId(this.lastTabId);
		}
	}

	public Boolean getUndecoratedOverride() {
		return undecoratedOverride;
	}

	public boolean isUndocked() {
		return undocked;
	}

	public boolean isMinimized() {
		return minimized;
	}

	public DecorationButtonStates getDecorationButtonStates() {
		return decorationButtonStates;
	}

	public void setMinimized(boolean minimized) {
		this.minimized = minimized;
	}

	public String getTabId() {
		return tabId;
	}

	public String getLastTabId() {
		return lastTabId;
	}

	public String getSecuritySuffix() {
		return securitySuffix;
	}

	public String getLastSecuritySuffix() {
		return lastSecuritySuffix;
	}

	public String getParentTabId() {
		return parentTabId;
	}

	public void setParentTabId(String parentTabId) {
		this.parentTabId = parentTabId;
	}

	public boolean isShouldAutoUndock() {
		return shouldAutoUndock;
	}

	public void setShouldAutoUndock(boolean shouldAutoUndock) {
		this.shouldAutoUndock = shouldAutoUndock;
	}

	public Point getTabPosition() {
		return tabPosition;
	}

	public void setTabPosition(Point tabPosition) {
		this.tabPosition = tabPosition;
	}

	public boolean isHasBeenMoved() {
		return hasBeenMoved;
	}

	public void setHasBeenMoved(boolean hasBeenMoved) {
		this.hasBeenMoved = hasBeenMoved;
	}

	public Long getRequestedAutoUndockAfterCloseNanoTime() {
		return requestedAutoUndockAfterCloseNanoTime;
	}

	public void markRequestedAutoUndockAfterClose(boolean mark) {
		if (mark) {
			// Repeated marks keep the first timestamp, so expiry is measured from the first
			// request, not the latest.
			if (this.requestedAutoUndockAfterCloseNanoTime == null) {
				this.requestedAutoUndockAfterCloseNanoTime = System.nanoTime();
			}
		} else {
			this.requestedAutoUndockAfterCloseNanoTime = null;
		}
	}

	/**
	 * Example: with a delay of 500 and a request marked 700 ms ago, 700 > 500 gives true; at
	 * exactly 500 ms it is still false. A zero delay gives true even when no request is pending.
	 */
	public boolean isRequestedAutoUndockAfterCloseExpired() {
		if (autoUndockAfterCloseRequestExpiration == 0) {
			return true;
		}
		if (this.requestedAutoUndockAfterCloseNanoTime == null) {
			return false;
		}
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.requestedAutoUndockAfterCloseNanoTime) > autoUndockAfterCloseRequestExpiration;
	}

	public boolean isRenderBlocked() {
		return renderBlocked;
	}

	public void setRenderBlocked(boolean renderBlocked) {
		this.renderBlocked = renderBlocked;
	}

	/**
	 * Tracks dock/undock, hide, maximize and close separately; all four start from the window's
	 * state passed in.
	 */
	public static class DecorationButtonStates {

		private DecorationPartState dockUndock;
		private DecorationPartState hide;
		private DecorationPartState maximize;
		private DecorationPartState close;

		public DecorationButtonStates(DecorationPartState windowState) {
			dockUndock = windowState;
			hide = windowState;
			maximize = windowState;
			close = windowState;
		}

		public void setDockUndock(DecorationPartState dockUndock) {
			this.dockUndock = dockUndock;
		}

		public void setHide(DecorationPartState hide) {
			this.hide = hide;
		}

		public void setMaximize(DecorationPartState maximize) {
			this.maximize = maximize;
		}

		public void setClose(DecorationPartState close) {
			this.close = close;
		}

		public DecorationPartState getDockUndock() {
			return dockUndock;
		}

		public DecorationPartState getHide() {
			return hide;
		}

		public DecorationPartState getMaximize() {
			return maximize;
		}

		public DecorationPartState getClose() {
			return close;
		}

		public boolean resetHoverAll(DecorationPartState windowState) {
			return changeAllTo(DecorationPartState.hovered, windowState);
		}

		public boolean resetPressedAll(DecorationPartState windowState) {
			return changeAllTo(DecorationPartState.pressed, windowState);
		}

		/**
		 * Only buttons currently equal to state are moved to targetState. The result is true when
		 * at least one moved, which callers can use to decide on a repaint. Example: dockUndock is
		 * hovered and the rest are active; changeAllTo(hovered, active) changes only dockUndock
		 * and returns true.
		 */
		public boolean changeAllTo(DecorationPartState state, DecorationPartState targetState) {
			boolean repaint = false;
			if (dockUndock == state) {
				dockUndock = targetState;
				repaint = true;
			}
			if (hide == state) {
				hide = targetState;
				repaint = true;
			}
			if (maximize == state) {
				maximize = targetState;
				repaint = true;
			}
			if (close == state) {
				close = targetState;
				repaint = true;
			}
			return repaint;
		}

		/**
		 * Hovered or pressed buttons are left as they are; only inactive ones become active, and
		 * deactivate does the reverse.
		 */
		public void activate() {
			changeAllTo(DecorationPartState.inactive, DecorationPartState.active);
		}

		public void deactivate() {
			changeAllTo(DecorationPartState.active, DecorationPartState.inactive);
		}
	}

	public static enum DecorationPartState {
		inactive, active, hovered, pressed
	}
}
