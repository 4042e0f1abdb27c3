/*
 * Mutable message bean for one of the user's physical screens: a label, the orientation as plain
 * text, position, size, rotation angle and whether it is the primary screen. WebScreenDevice keeps
 * the latest non-null one and reads its width and height as the user screen size.
 */
package org.lordelio.model.common;

public class UserScreenInfoMsg {
	private String label;
	/**
	 * Plain text, not the UserScreenOrientation enum.
	 */
	private String orientation;
	private int left;
	private int top;
	private int width;
	private int height;
	private int angle;
	private boolean primary;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
}
