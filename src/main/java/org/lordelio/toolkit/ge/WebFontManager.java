package org.lordelio.toolkit.ge;

import sun.awt.FcFontManager;

/**
 * The font manager named in sun.font.fontmanager when the renderer made a font configuration.
 */
public class WebFontManager extends FcFontManager {
}
