/*
 * Immutable value of one user screen: the constructor sets every field once, with no checks, and
 * the getters read them back.
 */
package org.lordelio.toolkit.api.browser;

/** One of the user's physical screens as the browser reports it. */
public class UserScreen {
	private final String label;
	private final int left;
	private final int top;
	private final int width;
	private final int height;
	private final int angle;
	private final boolean primary;
	/**
	 * The enum form, unlike the plain text kept in UserScreenInfoMsg; the constructor also accepts
	 * null here.
	 */
	private final UserScreenOrientation orientation;

	public UserScreen(String label, int left, int top, int width, int height, int angle, boolean primary, UserScreenOrientation orientation) {
		this.label = label;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.angle = angle;
		this.primary = primary;
		this.orientation = orientation;
	}

	public String getLabel() {
		return label;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getAngle() {
		return angle;
	}

	public boolean isPrimary() {
		return primary;
	}

	public UserScreenOrientation getOrientation() {
		return orientation;
	}
}
