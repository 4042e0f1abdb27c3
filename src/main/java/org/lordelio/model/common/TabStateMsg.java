/*
 * Mutable message bean describing one browser tab: its id, whether it is connected, whether it is
 * the primary tab or an undocked one, its device pixel ratio, its desktop size, the browser
 * window's position and outer size, and the user's screen. WebScreenConfig.createFromTabMsg turns
 * one into a screen configuration and maps State and Origin by constant name onto its own enums.
 */
package org.lordelio.model.common;

public class TabStateMsg {
	private String id;
	private State state;
	private Origin origin;
	/**
	 * A primitive, so an unset ratio reads 0; WebScreenConfig turns 0 or less into 1 for its draw
	 * ratio.
	 */
	private float dpr;
	/**
	 * Must be set before the message reaches WebScreenConfig.createFromTabMsg, which unboxes it;
	 * the same holds for desktopHeight.
	 */
	private Integer desktopWidth;
	private Integer desktopHeight;
	/**
	 * The four browser values are applied to the screen device only when all of them are non-null.
	 */
	private Integer browserX;
	private Integer browserY;
	private Integer browserOuterWidth;
	private Integer browserOuterHeight;
	private UserScreenInfoMsg userScreenInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Origin getOrigin() {
		return origin;
	}

	public void setOrigin(Origin origin) {
		this.origin = origin;
	}

	public float getDpr() {
		return dpr;
	}

	public void setDpr(float dpr) {
		this.dpr = dpr;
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

	/**
	 * Names must match WebScreenConfig.TabState, because the two are mapped by name.
	 */
	public enum State {
		Connected, Disconnected
	}

	public enum Origin {
		Primary, Undocked
	}
}
