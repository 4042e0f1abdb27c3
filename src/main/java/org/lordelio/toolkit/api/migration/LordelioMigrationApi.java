/*
 * Declares making an HTML panel UI for a component and painting a component for the web, which
 * WebUI.paintWeb calls.
 */
package org.lordelio.toolkit.api.migration;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public interface LordelioMigrationApi {

	ComponentUI createHtmlPanelUI(JComponent c);

	boolean paintWeb(Graphics g, JComponent c);
}
