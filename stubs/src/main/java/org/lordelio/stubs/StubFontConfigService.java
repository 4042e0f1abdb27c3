// Stand-in for the font configuration: the real host sets up the fonts of the web screens; this one has none.
package org.lordelio.stubs;

import org.lordelio.ext.services.FontConfigService;

public class StubFontConfigService implements FontConfigService {
	@Override
	public void createFontConfiguration() {
	}

	/**
	 * Sets up no fonts, where the real host does, so always false.
	 */
	@Override
	public boolean hasFontConfiguration() {
		return false;
	}
}
