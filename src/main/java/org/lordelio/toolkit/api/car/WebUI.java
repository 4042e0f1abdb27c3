package org.lordelio.toolkit.api.car;

import java.awt.Graphics;

import javax.swing.JComponent;

import org.lordelio.toolkit.util.Util;

/** The UI of a migrated Swing component: it describes the component's web state. */
public interface WebUI {

	WebUIState extractState(JComponent c);

	/** Paints c for the web; false when it was not painted that way. */
	default boolean paintWeb(Graphics g, JComponent c) {
		// The default leaves painting to the migration API, which WebToolkit makes on first use.
		return Util.getWebToolkit().getLordelioMigrationApi().paintWeb(g, c);
	}
}
