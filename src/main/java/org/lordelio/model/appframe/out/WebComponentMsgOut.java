/*
 * A web component within an outgoing window, named by id, with an optional state change and nested
 * child components. The constructor requires only the id; state and children stay null and
 * fullState stays false until set.
 */
package org.lordelio.model.appframe.out;

import java.util.List;

public class WebComponentMsgOut {
	private String id;
	private WebComponentStateChangeMsgOut state;
	private List<WebComponentMsgOut> webComponents;
	private boolean fullState;

	public WebComponentMsgOut(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public WebComponentStateChangeMsgOut getState() {
		return state;
	}

	public void setState(WebComponentStateChangeMsgOut state) {
		this.state = state;
	}

	public List<WebComponentMsgOut> getWebComponents() {
		return webComponents;
	}

	public void setWebComponents(List<WebComponentMsgOut> webComponents) {
		this.webComponents = webComponents;
	}

	public boolean isFullState() {
		return fullState;
	}

	public void setFullState(boolean fullState) {
		this.fullState = fullState;
	}
}
