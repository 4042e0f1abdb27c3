// Stand-in for the renderer's web graphics: the real one paints migrated components for the web; this one paints on the graphics it wraps and records their state.
package org.lordelio.stubs;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DebugGraphics;
import javax.swing.SwingUtilities;

import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.WebWindowPeer;
import org.lordelio.toolkit.api.car.WebUIGraphics;
import org.lordelio.toolkit.api.car.WebUIState;
import org.lordelio.toolkit.car.WebUIManager;

public class StubWebGraphics extends DebugGraphics implements WebUIGraphics {
	private final Graphics graphics;

	public StubWebGraphics(Graphics graphics) {
		// Paints onto the wrapped graphics, not for the web as the real one does.
		super(graphics);
		this.graphics = graphics;
		setDebugOptions(DebugGraphics.NONE_OPTION);
	}

	@Override
	public Graphics create() {
		return new StubWebGraphics(graphics.create());
	}

	@Override
	public Graphics create(int x, int y, int width, int height) {
		return new StubWebGraphics(graphics.create(x, y, width, height));
	}

	@Override
	public void paintWebComponent(Component c, WebUIState state) {
		WebWindowPeer peer = (WebWindowPeer) WebToolkit.targetToPeer(SwingUtilities.getWindowAncestor(c));
		if (peer == null) {
			return;
		}
		WebUIManager.getInstance().updateComponentState(peer.getGuid(), c, state);
	}
}
