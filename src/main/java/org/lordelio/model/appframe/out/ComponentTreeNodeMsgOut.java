/*
 * A node of a component tree with a type, name, value, position, size and state flags, and its
 * child nodes in components. HostExample builds a small tree with only type, name and children
 * set, passes it to SwingComponentTreeSelector.select, and reads the name of the first node
 * returned.
 */
package org.lordelio.model.appframe.out;

import java.util.List;

/** A node of a component tree; equality is identity. */
public class ComponentTreeNodeMsgOut {
	private String componentType;
	private String name;
	private String value;
	private String columnHeader;
	private String winId;
	/**
	 * Position, size and row number are boxed, so null means not set, unlike the primitive flags
	 * below.
	 */
	private Integer screenX;
	private Integer screenY;
	private Integer width;
	private Integer height;
	private Integer rowNumber;
	/**
	 * enabled, visible and migrated are primitives and read false on a node that was just created.
	 */
	private boolean enabled;
	private boolean visible;
	private boolean migrated;
	/**
	 * selected is a Boolean and has three states: unset (null), true and false.
	 */
	private Boolean selected;
	/**
	 * A node that is never given children returns null here, not an empty list.
	 */
	private List<ComponentTreeNodeMsgOut> components;

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getColumnHeader() {
		return columnHeader;
	}

	public void setColumnHeader(String columnHeader) {
		this.columnHeader = columnHeader;
	}

	public String getWinId() {
		return winId;
	}

	public void setWinId(String winId) {
		this.winId = winId;
	}

	public Integer getScreenX() {
		return screenX;
	}

	public void setScreenX(Integer screenX) {
		this.screenX = screenX;
	}

	public Integer getScreenY() {
		return screenY;
	}

	public void setScreenY(Integer screenY) {
		this.screenY = screenY;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(Integer rowNumber) {
		this.rowNumber = rowNumber;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isMigrated() {
		return migrated;
	}

	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public List<ComponentTreeNodeMsgOut> getComponents() {
		return components;
	}

	public void setComponents(List<ComponentTreeNodeMsgOut> components) {
		this.components = components;
	}
}
