/*
 * The state change of one web component: its type, window id, render and tree states and a byte
 * payload, tied to its component through a weak reference. getComponent returns null both when no
 * component was set and when the component has been collected, so callers cannot tell these apart.
 * HostExample reads the render state's props from one of these after a merge.
 */
package org.lordelio.model.appframe.out;

import java.awt.Component;
import java.lang.ref.WeakReference;

/**
 * Holds its component weakly: WebUIManager keeps these messages as values of maps keyed weakly by
 * the same component.
 */
public class WebComponentStateChangeMsgOut {
	private WeakReference<Component> component;
	private WebComponentType componentType;
	private String winId;
	private WebComponentRenderStateMsgOut renderState;
	private WebComponentTreeStateMsgOut treeState;
	private byte[] ddContent;

	public WebComponentStateChangeMsgOut() {
	}

	public WebComponentStateChangeMsgOut(Component component) {
		this.component = new WeakReference<Component>(component);
	}

	/**
	 * Returns null rather than throwing when no reference was ever set.
	 */
	public Component getComponent() {
		return component == null ? null : component.get();
	}

	/**
	 * Makes a new reference on each call; passing null stores a reference to null, which also
	 * reads back as null.
	 */
	public void setComponent(Component component) {
		this.component = new WeakReference<Component>(component);
	}

	public WebComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(WebComponentType componentType) {
		this.componentType = componentType;
	}

	public String getWinId() {
		return winId;
	}

	public void setWinId(String winId) {
		this.winId = winId;
	}

	public WebComponentRenderStateMsgOut getRenderState() {
		return renderState;
	}

	public void setRenderState(WebComponentRenderStateMsgOut renderState) {
		this.renderState = renderState;
	}

	public WebComponentTreeStateMsgOut getTreeState() {
		return treeState;
	}

	public void setTreeState(WebComponentTreeStateMsgOut treeState) {
		this.treeState = treeState;
	}

	public byte[] getDdContent() {
		return ddContent;
	}

	public void setDdContent(byte[] ddContent) {
		this.ddContent = ddContent;
	}
}
