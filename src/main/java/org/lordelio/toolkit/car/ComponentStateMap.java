/*
 * Groups, for one component, its latest state-change message per web component type with the id of
 * its window. getMap returns the live map, so callers read and change it in place.
 */
package org.lordelio.toolkit.car;

import java.util.HashMap;
import java.util.Map;

import org.lordelio.model.appframe.out.WebComponentStateChangeMsgOut;
import org.lordelio.model.appframe.out.WebComponentType;

public class ComponentStateMap {
	private Map<WebComponentType, WebComponentStateChangeMsgOut> map;
	private String winId;

	public ComponentStateMap(String winId) {
		map = new HashMap<WebComponentType, WebComponentStateChangeMsgOut>();
		this.winId = winId;
	}

	public Map<WebComponentType, WebComponentStateChangeMsgOut> getMap() {
		return map;
	}

	public String getWinId() {
		return winId;
	}

	public void setWinId(String winId) {
		this.winId = winId;
	}

}
