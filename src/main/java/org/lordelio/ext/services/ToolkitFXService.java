/*
 * Declares the bridge between AWT Windows and an FX layer. It detects FX windows, repaints them,
 * updates their surface data with a float ratio and builds component-tree messages from a source
 * object. It also creates HtmlPanelNode objects from a peer object and an app id, and finds their
 * ancestor Window.
 */
package org.lordelio.ext.services;

import java.awt.Window;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lordelio.model.appframe.out.ComponentTreeNodeMsgOut;
import org.lordelio.toolkit.api.component.HtmlPanelNode;
import org.lordelio.toolkit.migration.WebComponentNode;

public interface ToolkitFXService {
	List<ComponentTreeNodeMsgOut> requestNodeTree(Object source);

	boolean isFXWindow(Window view);

	void notifyScreenChanged();

	void updateSurfaceData(Window s, float peerXRatio);

	void onFXWindowRepaint(Window container);

	HtmlPanelNode createHtmlPanelNode(Object peerObject, String appId);

	Window getWindowAncestor(HtmlPanelNode component);

	/**
	 * Takes two node lists, two sets of Integer node ids and a map from Integer to node lists, all
	 * in one call.
	 */
	void prepareJavaFxWebContainersAndWrappers(List<HtmlPanelNode> javaFxWebContainers, List<WebComponentNode> javaFxWebWrappers,
			Set<Integer> skipFxNodes, Set<Integer> skipNativePeerNodes, Map<Integer, List<WebComponentNode>> nodesByParent);
}
