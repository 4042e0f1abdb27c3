/*
 * Layout of a web component in a tree: type, name, owner, relative and absolute position, size,
 * z-index and order, all nullable. getDiff compares each field with an older state and copies only
 * the changed fields into a new object, so fields that did not change read null in the result.
 */
package org.lordelio.model.appframe.out;

import java.util.Objects;

public class WebComponentTreeStateMsgOut {
	private WebComponentType type;
	private String name;
	private String ownerId;
	private Integer posX;
	private Integer posY;
	private Integer absPosX;
	private Integer absPosY;
	private Integer width;
	private Integer height;
	private Integer zindex;
	private Integer order;

	public WebComponentType getType() {
		return type;
	}

	public void setType(WebComponentType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public Integer getPosX() {
		return posX;
	}

	public void setPosX(Integer posX) {
		this.posX = posX;
	}

	public Integer getPosY() {
		return posY;
	}

	public void setPosY(Integer posY) {
		this.posY = posY;
	}

	public Integer getAbsPosX() {
		return absPosX;
	}

	public void setAbsPosX(Integer absPosX) {
		this.absPosX = absPosX;
	}

	public Integer getAbsPosY() {
		return absPosY;
	}

	public void setAbsPosY(Integer absPosY) {
		this.absPosY = absPosY;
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

	public Integer getZindex() {
		return zindex;
	}

	public void setZindex(Integer zindex) {
		this.zindex = zindex;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * A tree state holding only the fields that differ from old (all when old is null); null when
	 * nothing differs.
	 */
	public WebComponentTreeStateMsgOut getDiff(WebComponentTreeStateMsgOut old) {
		// Example: old with posX 10 and width 100 against this with posX 12 and width 100 gives a
		// diff with only posX 12 set.
		WebComponentTreeStateMsgOut diff = new WebComponentTreeStateMsgOut();
		// A null old is treated as an all-null state, so every non-null field counts as changed,
		// and a state whose fields are all null yields null.
		WebComponentTreeStateMsgOut before = old == null ? new WebComponentTreeStateMsgOut() : old;
		boolean changed = false;
		// Objects.equals treats two nulls as equal. A field that went from a value to null counts
		// as changed but still reads null in the diff, so a state whose only change is a cleared
		// field returns a non-null diff with every field null.
		if (!Objects.equals(type, before.type)) {
			diff.type = type;
			changed = true;
		}
		if (!Objects.equals(name, before.name)) {
			diff.name = name;
			changed = true;
		}
		if (!Objects.equals(ownerId, before.ownerId)) {
			diff.ownerId = ownerId;
			changed = true;
		}
		if (!Objects.equals(posX, before.posX)) {
			diff.posX = posX;
			changed = true;
		}
		if (!Objects.equals(posY, before.posY)) {
			diff.posY = posY;
			changed = true;
		}
		if (!Objects.equals(absPosX, before.absPosX)) {
			diff.absPosX = absPosX;
			changed = true;
		}
		if (!Objects.equals(absPosY, before.absPosY)) {
			diff.absPosY = absPosY;
			changed = true;
		}
		if (!Objects.equals(width, before.width)) {
			diff.width = width;
			changed = true;
		}
		if (!Objects.equals(height, before.height)) {
			diff.height = height;
			changed = true;
		}
		if (!Objects.equals(zindex, before.zindex)) {
			diff.zindex = zindex;
			changed = true;
		}
		if (!Objects.equals(order, before.order)) {
			diff.order = order;
			changed = true;
		}
		// Returns null rather than an empty state when no field differs.
		return changed ? diff : null;
	}
}
