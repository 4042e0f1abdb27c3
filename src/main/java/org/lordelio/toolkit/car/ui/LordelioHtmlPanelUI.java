/*
 * A Swing panel UI that lets the web toolkit take over painting and gives the panel a fixed web
 * component state.
 */
package org.lordelio.toolkit.car.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

import org.lordelio.toolkit.api.action.WebActionEvent;
import org.lordelio.toolkit.api.car.WebUI;
import org.lordelio.toolkit.api.car.WebUIState;
import org.lordelio.toolkit.util.Util;

public class LordelioHtmlPanelUI extends BasicPanelUI implements WebUI {

    /**
     * Swing calls this to build the UI, and the instance comes from the toolkit's migration API
     * rather than this constructor.
     */
    public static ComponentUI createUI(JComponent c) {
        return Util.getWebToolkit().getLordelioMigrationApi().createHtmlPanelUI(c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // paintWeb returns false when the web path did not paint, and then the standard panel
        // painting runs instead.
        if (!paintWeb(g, c)) {
            super.paint(g, c);
        }
    }

    @Override
    public WebUIState extractState(JComponent c) {
        return WebUIState.Builder.forWebComponent("lordelio-htmlpanel").build();
    }

    public void handleWebEvent(JComponent c, WebActionEvent event) {
    }
}
