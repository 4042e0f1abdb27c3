package org.lordelio.toolkit.api.car;

import java.awt.Component;

/**
 * Implemented by a Graphics that paints for the web: migrated components hand it their state
 * instead of painting pixels.
 */
public interface WebUIGraphics {

	/**
	 * Gets the component's state in place of its pixels.
	 */
	void paintWebComponent(Component c, WebUIState state);
}
