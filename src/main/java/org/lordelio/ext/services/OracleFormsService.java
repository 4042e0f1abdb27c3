/*
 * Declares setting up a desktop inside an Applet, looking up a Component's item id, and handling
 * focus messages.
 */
package org.lordelio.ext.services;

import java.applet.Applet;
import java.awt.Component;

import org.lordelio.model.appframe.out.FocusEventMsgOut;

public interface OracleFormsService {
	void setupOracleFormsDesktop(Applet app);

	String getComponentItemId(Component comp);

	void handleFocusEvent(Component target, FocusEventMsgOut focusMsg);
}
