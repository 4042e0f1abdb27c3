/*
 * Connection handshake data for one tab: tab id, device pixel ratio, a repaint flag, desktop size,
 * browser position and outer size, and one screen info. All fields are plain with getters and
 * setters.
 */
package org.lordelio.model.common;

public class ConnectionHandshakeMsg {
	private String tabId;
	/**
	 * currentDpr is a primitive float, so it reads 0 when never set, while the boxed sizes and
	 * positions read null.
	 */
	private float currentDpr;
	/**
	 * forceRepaint reads false unless set.
	 */
	private boolean forceRepaint;
	private Integer desktopWidth;
	private Integer desktopHeight;
	/**
	 * Browser position and outer size are four separate boxed values, and any of them can be null
	 * independently of the others.
	 */
	private Integer browserX;
	private Integer browserY;
	private Integer browserOuterWidth;
	private Integer browserOuterHeight;
	private UserScreenInfoMsg userScreenInfo;

	public String getTabId() {
		return tabId;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public float getCurrentDpr() {
		return currentDpr;
	}

	public void setCurrentDpr(float currentDpr) {
		this.currentDpr = currentDpr;
	}

	public boolean isForceRepaint() {
		return forceRepaint;
	}

	public void setForceRepaint(boolean forceRepaint) {
		this.forceRepaint = forceRepaint;
	}

	public Integer getDesktopWidth() {
		return desktopWidth;
	}

	public void setDesktopWidth(Integer desktopWidth) {
		this.desktopWidth = desktopWidth;
	}

	public Integer getDesktopHeight() {
		return desktopHeight;
	}

	public void setDesktopHeight(Integer desktopHeight) {
		this.desktopHeight = desktopHeight;
	}

	public Integer getBrowserX() {
		return browserX;
	}

	public void setBrowserX(Integer browserX) {
		this.browserX = browserX;
	}

	public Integer getBrowserY() {
		return browserY;
	}

	public void setBrowserY(Integer browserY) {
		this.browserY = browserY;
	}

	public Integer getBrowserOuterWidth() {
		return browserOuterWidth;
	}

	public void setBrowserOuterWidth(Integer browserOuterWidth) {
		this.browserOuterWidth = browserOuterWidth;
	}

	public Integer getBrowserOuterHeight() {
		return browserOuterHeight;
	}

	public void setBrowserOuterHeight(Integer browserOuterHeight) {
		this.browserOuterHeight = browserOuterHeight;
	}

	public UserScreenInfoMsg getUserScreenInfo() {
		return userScreenInfo;
	}

	public void setUserScreenInfo(UserScreenInfoMsg userScreenInfo) {
		this.userScreenInfo = userScreenInfo;
	}
}
