/*
 * Declares one method that builds a WebUIState from any AWT component.
 */
package org.lordelio.toolkit.api.car.forms;

import java.awt.Component;

import org.lordelio.toolkit.api.car.WebUIState;

public interface FormsWebUI {

	WebUIState extractState(Component c);
}
