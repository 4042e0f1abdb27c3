/*
 * Implements the built-in migration API. It keeps weak registries from Swing and forms components
 * to their web UI delegates and paints registered, showing, migrated components through a
 * WebUIGraphics, using state the delegate extracts. createHtmlPanelUI is the only shown method
 * that registers a delegate; it also marks the component migrated in WebUIManager, which the paint
 * checks then read. A look-and-feel change resets WebUIManager and refreshes originalUIs.
 * Operations reserved for the extended API throw UnsupportedOperationException with one shared
 * message.
 */
package org.lordelio.toolkit.migration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

import org.lordelio.toolkit.api.action.WebActionEvent;
import org.lordelio.toolkit.api.car.WebUI;
import org.lordelio.toolkit.api.car.WebUIGraphics;
import org.lordelio.toolkit.api.car.WebUIState;
import org.lordelio.toolkit.api.car.WebUIStateProvider;
import org.lordelio.toolkit.api.car.forms.FormsWebUI;
import org.lordelio.toolkit.api.migration.GlobalWebUIEventHandler;
import org.lordelio.toolkit.api.migration.MigrationFilter;
import org.lordelio.toolkit.api.migration.LordelioMigrationApi;
import org.lordelio.toolkit.api.migration.forms.FormsMigrationFilter;
import org.lordelio.toolkit.api.migration.forms.WSFormsComponent;
import org.lordelio.toolkit.car.WebUIManager;
import org.lordelio.toolkit.car.ui.LordelioHtmlPanelUI;

public class LordelioMigrationApiImpl implements LordelioMigrationApi {
    /**
     * Message for every UnsupportedOperationException thrown by the operations that the built-in
     * API does not provide.
     */
    private static final String UNSUPPORTED_MSG = "This functionality is not available with built-in Migration API. Please contact support for extended Migration API.";
    /**
     * Weak keys let an entry disappear once its component is no longer reachable elsewhere, so
     * registering a delegate does not keep a component alive. Values are the delegate created for
     * that component.
     */
    protected WeakHashMap<JComponent, WebUI> componentWebUI = new WeakHashMap<>();
    protected WeakHashMap<Component, FormsWebUI> formsComponentWebUI = new WeakHashMap<>();

    /**
     * Web UI classes keyed by Swing UI class id. initHtmlPanel adds the html panel entry.
     */
    protected Map<String, Class<? extends WebUI>> webUIs = new HashMap<>();
    protected Map<String, Class<? extends FormsWebUI>> formsWebUIs = new HashMap<>();

    /**
     * Maps a UI class id to a delegate class name. resetOriginalUIs only updates ids already
     * present and never adds new ones.
     */
    protected Map<String, String> originalUIs = new HashMap<>();
    
    /**
     * Each instance adds its own listener to the global UIManager. The listener stays registered
     * as long as UIManager keeps it.
     */
    public LordelioMigrationApiImpl(){
      UIManager.addPropertyChangeListener(evt -> {
          // UIManager fires "lookAndFeel" when the look and feel is replaced. WebUIManager is
          // reset before originalUIs is reread from the new defaults.
          if ("lookAndFeel".equals(evt.getPropertyName())) { // NOI18N
              WebUIManager.getInstance().reset();
              resetOriginalUIs();
          }
      });
    }
    
    /**
     * Returning false tells callers that the extended operations below will throw.
     */
    public boolean isExtendedApi() {
        return false;
    }

    /**
     * Must run before UIManager is asked for a UI for a component reporting this class id. Without
     * the UIManager entry, that lookup has no class to resolve.
     */
    public void initHtmlPanel() {
        // Both maps use the same key. UIManager resolves a component whose getUIClassID returns
        // "LordelioHtmlPanelUI" to this class.
        webUIs.put("LordelioHtmlPanelUI",LordelioHtmlPanelUI.class);
        UIManager.put("LordelioHtmlPanelUI", LordelioHtmlPanelUI.class.getCanonicalName());
    }

    /**
     * Creates a separate delegate for each component. Calling it again for the same component
     * replaces its registry entry with the new delegate.
     */
    public ComponentUI createHtmlPanelUI(JComponent c) {
        LordelioHtmlPanelUI ui = new LordelioHtmlPanelUI();
        WebUIManager.getInstance().setComponentMigrated(c, true);
        componentWebUI.put(c, ui);
        return ui;
    }

    /**
     * Does nothing in the built-in API.
     */
    public void initFormsComponent(WSFormsComponent<?> item) {

    }

    
    /**
     * Returns true only after the delegate's state has been handed to the graphics. The cast to
     * WebUIGraphics depends on paintWebTest having checked the graphics type. The registry lookup
     * happens again here, and a null result means false.
     */
    public boolean paintWeb(Graphics g, JComponent c) {
        if (!paintWebTest(g, c)) {
            return false;
        }
        WebUI webUI = getComponentWebUI(c);
        if (webUI != null) {
            ((WebUIGraphics)g).paintWebComponent(c, getWebUIState(c, webUI));
            return true;
        }
        return false;
     }

    /**
     * Forms counterpart of paintWeb. It repeats the graphics, showing and migration checks inline
     * and looks the component up in the forms registry.
     */
    public boolean paintFormsWeb(Graphics g, Component c) {
        if (g instanceof WebUIGraphics && c.isShowing() && isComponentMigrated(c)) {
            FormsWebUI formsWebUI = getFormsComponentWebUI(c);
            if (formsWebUI!=null){
               ((WebUIGraphics)g).paintWebComponent(c, getFormsWebUIState(c, formsWebUI));
               return true;
            }
        }
        return false;
     }

    /**
     * True only when all of these hold: the graphics is a WebUIGraphics, the component is showing,
     * WebUIManager marks it migrated, and a delegate is registered for it. Failing any one of
     * these gives false.
     */
    public boolean paintWebTest(Graphics g, JComponent c) {
        if (g instanceof WebUIGraphics && c.isShowing() && isComponentMigrated(c)) {
            WebUI webUI = getComponentWebUI(c);
            if (webUI != null) {
                return true;
            }
        }
        return false;
     }

    /**
     * Same four conditions as paintWebTest, checked against the forms registry.
     */
    public boolean paintFormsWebTest(Graphics g, Component c) {
        if (g instanceof WebUIGraphics && c.isShowing() && isComponentMigrated(c)) {
            FormsWebUI formsWebUI = getFormsComponentWebUI(c);
            if (formsWebUI!=null){
               return true;
            }
        }
        return false;
     }

    public Component getMigratedComponentById(int id) {
        return WebUIManager.getInstance().getMigratedComponentById(id);
    }

    public boolean isComponentMigrated(Component src) {
        return WebUIManager.getInstance().isComponentMigrated(src);
    }

    /**
     * The built-in API reports no fully migrated components, so this method and the next two
     * return constants.
     */
    public boolean isMigratedFully(Component c) {
        return false;
    }

    public boolean hasFullyMigratedParent(Container c) {
        return false;
    }

    public Component getFullyMigratedParent(Container c) {
        return null;
    }

    /**
     * Returns null when no delegate was registered or the component's entry has been dropped.
     */
    protected WebUI getComponentWebUI(JComponent c) {
        return componentWebUI.get(c);
    }

    protected FormsWebUI getFormsComponentWebUI(Component c) {
        return formsComponentWebUI.get(c);
    }

    /**
     * The WebUI argument is the source of state; this version just asks it to extract state from
     * the component.
     */
    protected WebUIState getWebUIState(JComponent c, WebUI defaultProvider) {
        return defaultProvider.extractState(c);
    }
    
    protected WebUIState getFormsWebUIState(Component c, FormsWebUI defaultProvider) {
        return defaultProvider.extractState(c);
    }

    /**
     * Throws at once, before anything is done with the component or event.
     */
    public boolean handleWebUIEvent(Component c, WebActionEvent event) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public ComponentUI createDelegateComponentUI(JComponent c, Class<? extends ComponentUI> cls) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void migrateComponent(String uiClassId, Class<? extends WebUI> webUIClass) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void migrateFormsComponent(String itemId, Class<? extends FormsWebUI> webUIClass) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public ComponentUI createComponentUI(JComponent c) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void resetWebUIState() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void replaceState(JComponent c, Map<String, String> props) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void replaceState(JComponent c, String propName, String propValue) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void replaceFormsState(Component c, Map<String, String> props) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void replaceFormsState(Component c, String propName, String propValue) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void registerWebPaint(JComponent c, WebUI webUI) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void unregisterWebPaint(JComponent c) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void setMigrationFilter(MigrationFilter filter) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void setFormsMigrationFilter(FormsMigrationFilter filter) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void setGlobalEventHandler(GlobalWebUIEventHandler eventHandler) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void setGlobalStateProvider(WebUIStateProvider stateProvider) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void disposeMigratedComponent(JComponent c) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    public void disposeMigratedFormsComponent(Component c) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    /**
     * For each id already in originalUIs, the value becomes the new look and feel's class name
     * when it defines one. Ids it does not define keep their previous value. Replacing values for
     * existing keys does not change the map's structure, so it can be done while iterating keySet.
     */
    private void resetOriginalUIs() {
        UIDefaults lafDefaults = UIManager.getLookAndFeelDefaults();
        for (String uiClassId : originalUIs.keySet()) {
            String original = lafDefaults.getString(uiClassId);
            if (original != null) {
               originalUIs.put(uiClassId, original);
            }
        }
    }

    
    
}
