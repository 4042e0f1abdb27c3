/*
 * Declares assorted helpers: setup after launch, accessibility info for the whole view or for a
 * component at a point, an optional editor URL for a file, unlock-token checks, decoding applet
 * parameters from one string, and building linked-view events from JSON.
 */
package org.lordelio.ext.services;

import java.awt.Component;
import java.util.Map;
import java.util.Optional;

import org.lordelio.model.appframe.out.AccessibilityMsgOut;
import org.lordelio.toolkit.api.linkedview.LinkedViewEvent;

public interface UtilityService {

	void initializeAfterLaunch();

	AccessibilityMsgOut getAccessibilityInfo();

	AccessibilityMsgOut getAccessibilityInfo(Component comp, int x, int y);

	Optional<String> getFileEditorURL(String filePath, String editorId);

	boolean validateUnlockToken(String token, String userId, String waitingUser);

	Map<String, String> deserializeAppletParams(String paramsBase64);

	LinkedViewEvent createLinkedViewEvent(String eventDataJson);

}
