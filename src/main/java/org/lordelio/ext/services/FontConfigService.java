/*
 * An interface with a call that creates a font configuration and a boolean query.
 */
package org.lordelio.ext.services;

public interface FontConfigService {
	void createFontConfiguration();

	boolean hasFontConfiguration();
}
