package org.lordelio.component;

import javax.swing.JPanel;

import org.lordelio.toolkit.util.Util;

/**
 * A panel that the browser shows as the named web component. Its UI is LordelioHtmlPanelUI.
 */
public class HtmlPanelImpl extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String webComponent;

    public HtmlPanelImpl(String webComponent) {
        this.webComponent = webComponent;
    }

    public String getWebComponent() {
        return webComponent;
    }

    /**
     * The UI manager picks this panel's UI by this id.
     */
    @Override
    public String getUIClassID() {
        return "LordelioHtmlPanelUI";
    }

    @Override
    public void updateUI() {
        // The migration API registers the UI class for this id when it is made.
        Util.getWebToolkit().getLordelioMigrationApi();
        super.updateUI();
    }
}
