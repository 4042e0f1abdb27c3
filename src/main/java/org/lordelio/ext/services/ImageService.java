/*
 * Declares encoding a BufferedImage to PNG or WEBP bytes, and reading an Image from a data URL
 * string.
 */
package org.lordelio.ext.services;

import java.awt.Image;
import java.awt.image.BufferedImage;

public interface ImageService {

	byte[] getImage(BufferedImage img, ImageType type);

	Image readFromDataUrl(String data);

	enum ImageType {
		PNG, WEBP
	}
}
