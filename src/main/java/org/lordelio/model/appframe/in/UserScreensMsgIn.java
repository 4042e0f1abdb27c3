/*
 * Incoming message with a tab id, the screen it marks as current and a list of screen infos. All
 * three are plain fields with getters and setters, are null until set, and are stored without any
 * checks.
 */
package org.lordelio.model.appframe.in;

import java.util.List;
import org.lordelio.model.common.UserScreenInfoMsg;

public class UserScreensMsgIn {
	private String tabId;
	private UserScreenInfoMsg currentScreen;
	private List<UserScreenInfoMsg> userScreenInfos;

	public String getTabId() {
		return tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public UserScreenInfoMsg getCurrentScreen() {
		return currentScreen;
	}

	public void setCurrentScreen(UserScreenInfoMsg currentScreen) {
		this.currentScreen = currentScreen;
	}

	public List<UserScreenInfoMsg> getUserScreenInfos() {
		return userScreenInfos;
	}

	public void setUserScreenInfos(List<UserScreenInfoMsg> userScreenInfos) {
		this.userScreenInfos = userScreenInfos;
	}
}
