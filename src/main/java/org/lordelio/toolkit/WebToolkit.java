package org.lordelio.toolkit;

import java.awt.Window;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.WeakHashMap;

import org.lordelio.dispatch.EventDispatcher;
import org.lordelio.dispatch.PaintDispatcher;
import org.lordelio.toolkit.api.migration.LordelioMigrationApi;
import org.lordelio.toolkit.extra.WindowManager;
import org.lordelio.toolkit.ge.WebGraphicsEnvironment;
import org.lordelio.toolkit.migration.LordelioMigrationApiImpl;

/**
 * The toolkit's state in this process: its graphics environment, the window peers, the migration
 * API and the renderer and browser-input sides that the host hands in. It lives beside the
 * platform toolkit, which keeps showing the real windows.
 */
public class WebToolkit {

	/**
	 * Weak keys, and peers hold their window weakly, so a collected window loses its peer.
	 */
	private static final Map<Window, WebWindowPeer> windowPeers = new WeakHashMap<>();

	private WebGraphicsEnvironment graphicsEnvironment;
	private LordelioMigrationApiImpl migrationApi;
	private PaintDispatcher paintDispatcher;
	private EventDispatcher eventDispatcher;

	/**
	 * The peer of a displayable window, made on the first call; null for anything else.
	 */
	public static Object targetToPeer(Object target) {
		// Other components and non-displayable windows get no peer, and none is made for them.
		if (!(target instanceof Window) || !((Window) target).isDisplayable()) {
			return null;
		}
		// WeakHashMap is not thread-safe, so every access locks the map; the peer is made at most
		// once per window.
		synchronized (windowPeers) {
			return windowPeers.computeIfAbsent((Window) target, WebWindowPeer::new);
		}
	}

	/**
	 * Made on first use; synchronized so concurrent callers share one instance.
	 */
	public synchronized WebGraphicsEnvironment getWebGraphicsEnvironment() {
		if (graphicsEnvironment == null) {
			graphicsEnvironment = new WebGraphicsEnvironment() {
			};
		}
		return graphicsEnvironment;
	}

	public synchronized LordelioMigrationApi getLordelioMigrationApi() {
		if (migrationApi == null) {
			migrationApi = new LordelioMigrationApiImpl();
			// initHtmlPanel runs once, right after creation and before any caller gets the API.
			migrationApi.initHtmlPanel();
		}
		return migrationApi;
	}

	public WindowManager getWindowManager() {
		return WindowManager.getInstance();
	}

	public synchronized PaintDispatcher getPaintDispatcher() {
		if (paintDispatcher == null) {
			// Null when no implementation is found; a null result is looked up again on the next
			// call.
			paintDispatcher = ServiceLoader.load(PaintDispatcher.class).findFirst().orElse(null);
		}
		return paintDispatcher;
	}

	public synchronized EventDispatcher getEventDispatcher() {
		if (eventDispatcher == null) {
			// Like the paint dispatcher, a missing implementation is searched for again on each
			// call.
			eventDispatcher = ServiceLoader.load(EventDispatcher.class).findFirst().orElse(null);
		}
		return eventDispatcher;
	}

	/**
	 * The tab queries below make the graphics environment on first use.
	 */
	public boolean isMirrorTabId(String tabId) {
		return getWebGraphicsEnvironment().isMirrorTabId(tabId);
	}

	public void setTabClosing(String tabId) {
		getWebGraphicsEnvironment().setTabClosing(tabId);
	}

	public boolean hasAnyConnectedTabsExcept(String tabId) {
		return getWebGraphicsEnvironment().hasAnyConnectedTabsExcept(tabId);
	}

	public boolean screenTabExists(String tabId) {
		return getWebGraphicsEnvironment().isScreenActive(tabId);
	}
}
