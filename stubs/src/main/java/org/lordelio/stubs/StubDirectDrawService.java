// Stand-in for the direct-draw renderer: the real one draws and encodes window images for the browser; this one makes plain BufferedImages.
package org.lordelio.stubs;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.Map;
import java.util.Set;

import org.lordelio.ext.services.DirectDrawService;
import org.lordelio.model.appframe.out.AppFrameMsgOut;
import org.lordelio.toolkit.WebComponentPeer;
import org.lordelio.toolkit.util.WindowMessageInfos;

public class StubDirectDrawService implements DirectDrawService {
	@Override
	public Image createImage(int width, int height) {
		// Plain ARGB image, at least 1x1 since BufferedImage throws on zero sizes; the real
		// renderer draws for the browser.
		return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public Image createPeerImage(int width, int height, WebComponentPeer peer) {
		return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public Map<String, Map<String, byte[]>> extractAndEncodeWindowWebImages(Map<String, Set<Rectangle>> imageDirtyRegions, AppFrameMsgOut applet,
			WindowMessageInfos windowInfoMap) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetCache(String winId) {
	}

	@Override
	public void resetFonts() {
	}

	@Override
	public void resetFonts(String winId) {
	}

	@Override
	public void invalidate() {
	}

	@Override
	public void invalidate(String winId) {
	}

	@Override
	public VolatileImage createVolatileImage(int width, int height, ImageCapabilities caps, int transparency) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void disposeImage(Image img) {
	}

	@Override
	public void onPeerImageRepaint(Image img) {
	}

	@Override
	public void markWindowDecorationDirty(Image img, WebComponentPeer peer) {
	}

	@Override
	public void printWindowDecoration(Image img, WebComponentPeer peer, Graphics g) {
		throw new UnsupportedOperationException();
	}
}
