package org.lordelio.toolkit;

import java.awt.Component;
import java.awt.Image;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.lordelio.toolkit.util.Services;

/**
 * The toolkit's side of a component: a unique id and the surface image the renderer paints it on.
 */
public class WebComponentPeer {

	/**
	 * Weak, so the peer never keeps its component alive; every use checks for null.
	 */
	private final WeakReference<Component> target;
	/**
	 * Fixed at creation, so the id stays the same across surface updates.
	 */
	private final String guid = UUID.randomUUID().toString();
	protected Image surface;

	public WebComponentPeer(Component target) {
		this.target = new WeakReference<>(target);
		updateSurfaceData();
	}

	public Component getTarget() {
		return target.get();
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * Disposes the current surface and has the renderer make the next one at the target's size.
	 */
	public void updateSurfaceData() {
		Component c = getTarget();
		if (c == null) {
			return;
		}
		// The old surface is disposed before the new one replaces it.
		if (surface != null) {
			Services.getDirectDrawService().disposeImage(surface);
		}
		// At least 1 by 1, so a zero-sized component still gets a surface.
		surface = Services.getDirectDrawService().createPeerImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), this);
		c.repaint();
	}
}
