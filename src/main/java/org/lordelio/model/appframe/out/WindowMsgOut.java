/*
 * One window of an outgoing frame: an id and its web components. HostExample sets the id to the
 * window peer's guid.
 */
package org.lordelio.model.appframe.out;

import java.util.List;

public class WindowMsgOut {
	private String id;
	private List<WebComponentMsgOut> webComponents;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<WebComponentMsgOut> getWebComponents() {
		return webComponents;
	}

	public void setWebComponents(List<WebComponentMsgOut> webComponents) {
		this.webComponents = webComponents;
	}
}
