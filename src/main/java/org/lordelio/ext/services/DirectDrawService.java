/*
 * Declares the image work for window peers: making plain, peer-bound and volatile images,
 * disposing them, repaint and window-decoration hooks, and turning dirty rectangles into byte
 * arrays for an outgoing frame message. resetFonts and invalidate come both with a window id
 * string and without one.
 */
package org.lordelio.ext.services;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.image.VolatileImage;
import java.util.Map;
import java.util.Set;

import org.lordelio.model.appframe.out.AppFrameMsgOut;
import org.lordelio.toolkit.WebComponentPeer;
import org.lordelio.toolkit.util.WindowMessageInfos;

public interface DirectDrawService {
	Image createImage(int width, int height);

	Image createPeerImage(int width, int height, WebComponentPeer peer);

	/**
	 * Takes sets of dirty rectangles under string keys and returns byte arrays nested under two
	 * levels of string keys.
	 */
	Map<String, Map<String, byte[]>> extractAndEncodeWindowWebImages(Map<String, Set<Rectangle>> imageDirtyRegions, AppFrameMsgOut applet,
			WindowMessageInfos windowInfoMap);

	void resetCache(String winId);

	void resetFonts();

	void resetFonts(String winId);

	void invalidate();

	void invalidate(String winId);

	VolatileImage createVolatileImage(int width, int height, ImageCapabilities caps, int transparency);

	void disposeImage(Image img);

	void onPeerImageRepaint(Image img);

	void markWindowDecorationDirty(Image img, WebComponentPeer peer);

	void printWindowDecoration(Image img, WebComponentPeer peer, Graphics g);
}
