/*
 * Wraps an AWT or Swing component as a node of the web component tree and builds the outgoing
 * message describing it. The node id is the component's identity hash, and equality compares the
 * wrapped component itself. createMessage starts from the component's on-screen bounds and clips
 * them to the visible part for wrapper types. It then converts the location through Util,
 * subtracts an offset to get a relative position, and drops zero-sized non-containers. getParent
 * wraps the direct AWT parent in a new node each time; it compares equal to any other node
 * wrapping the same parent.
 */
package org.lordelio.toolkit.migration;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.lordelio.model.appframe.out.WebComponentMsgOut;
import org.lordelio.model.appframe.out.WebComponentStateChangeMsgOut;
import org.lordelio.model.appframe.out.WebComponentTreeStateMsgOut;
import org.lordelio.model.appframe.out.WebComponentType;
import org.lordelio.toolkit.util.Util;

public class SwingWebComponentNode implements WebComponentNode {

    private final Component c;
    /**
     * Computed once per node. Different components can share an identity hash, which is why equals
     * compares component references instead.
     */
    private final int id;

    public SwingWebComponentNode(Component c) {
        this.c = c;
        id = System.identityHashCode(c);
    }

    public Component getComponent() {
        return c;
    }

    /**
     * The component must be showing, because getLocationOnScreen needs it, and must have a parent
     * for the z-order lookup. Returns null for a non-container whose width or height ends up zero.
     */
    @Override
    public WebComponentMsgOut createMessage(Window ww, WebComponentType winType, String winId, String ownerId, int zIndex, Point offset, boolean isContainer) {
        boolean isWrapper = winType == WebComponentType.internalWrapper || winType == WebComponentType.internalWrapperWeb;
        Rectangle componentBounds = new Rectangle(c.getLocationOnScreen(), c.getSize());
        // The visible rect is in the component's own coordinates. Example: bounds at screen
        // (100,50), size 200x100, with visible rect (0,30,200,40), become (100,80) with size
        // 200x40.
        if (isWrapper) {
            Rectangle visibleRect = new Rectangle();
            if (c instanceof JComponent) {
                visibleRect = ((JComponent) c).getVisibleRect();
            } else {
                // Plain AWT components have no getVisibleRect, so the visible area is computed
                // from the parent chain instead.
                computeComponentVisibleRect(c, visibleRect);
            }
            componentBounds.x += visibleRect.x;
            componentBounds.y += visibleRect.y;
            componentBounds.width = Math.min(componentBounds.width, visibleRect.width);
            componentBounds.height = Math.min(componentBounds.height, visibleRect.height);
        }

        Point componentLocation = Util.translateBackendLocation(c, componentBounds.getLocation());
        // Keeps the absolute location before the offset is subtracted below.
        Point absLocation = new Point(componentLocation);

        // Example: location (120,80) with offset (100,50) gives relative position (20,30).
        componentLocation.translate(-offset.x, -offset.y);

        if (!isContainer && (componentBounds.width == 0 || componentBounds.height == 0)) {
            return null;
        }

        // The "-w" suffix keeps a wrapper's message id different from the plain message id of the
        // same component.
        WebComponentMsgOut wcMsg = new WebComponentMsgOut(getId() + (isWrapper ? "-w" : ""));
        WebComponentStateChangeMsgOut wcState = new WebComponentStateChangeMsgOut();
        WebComponentTreeStateMsgOut treeState = new WebComponentTreeStateMsgOut();

        treeState.setType(winType);
        treeState.setName(c.getName());
        treeState.setOwnerId(ownerId);
        treeState.setPosX(componentLocation.x);
        treeState.setPosY(componentLocation.y);
        treeState.setAbsPosX(absLocation.x);
        treeState.setAbsPosY(absLocation.y);
        treeState.setWidth(componentBounds.width);
        treeState.setHeight(componentBounds.height);
        treeState.setZindex(zIndex);
        // The order is the component's z-order index among its parent's children.
        treeState.setOrder(c.getParent().getComponentZOrder(c));

        wcState.setTreeState(treeState);
        wcState.setComponentType(winType);
        wcState.setComponent(c);
        wcState.setWinId(winId);
        wcMsg.setState(wcState);
        return wcMsg;
    }

    /**
     * Recurses up to the topmost ancestor below a Window or Applet, which starts with its own full
     * size at (0,0). Each level below shifts the rect into the child's coordinates and intersects
     * it with the child's size. Example: parent visible (0,0,100,100) and child at (50,60) sized
     * 80x80 gives (-50,-60,100,100), which clips to (0,0,50,40).
     */
    private void computeComponentVisibleRect(Component comp, Rectangle visibleRect) {
        Container p = comp.getParent();
        Rectangle bounds = comp.getBounds();
        if (p != null && !(p instanceof Window) && !(p instanceof Applet)) {
            computeComponentVisibleRect(p, visibleRect);
            visibleRect.x -= bounds.x;
            visibleRect.y -= bounds.y;
            SwingUtilities.computeIntersection(0, 0, bounds.width, bounds.height, visibleRect);
        } else {
            visibleRect.setBounds(0, 0, bounds.width, bounds.height);
        }
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getName() {
        return c.getName();
    }

    @Override
    public WebComponentNodeType getType() {
        return WebComponentNodeType.swing;
    }

    @Override
    public boolean isShowing() {
        return c.isShowing();
    }

    @Override
    public WebComponentNode getParent(Window w) {
        // Returns a new wrapper on every call.
        return c.getParent() == null ? null : new SwingWebComponentNode(c.getParent());
    }

    /**
     * Two nodes are equal only when they wrap the very same component. This matches hashCode,
     * because one component always yields the same identity hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SwingWebComponentNode other = (SwingWebComponentNode) obj;
        return this.c == other.c;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return c.toString();
    }

}
