/*
 * Contract for a UI component in the web tree: it reports its id, type, name and visibility, finds
 * its parent, and builds its outgoing message.
 */
package org.lordelio.toolkit.migration;

import java.awt.Point;
import java.awt.Window;

import org.lordelio.model.appframe.out.WebComponentMsgOut;
import org.lordelio.model.appframe.out.WebComponentType;

public interface WebComponentNode {

    WebComponentMsgOut createMessage(Window ww, WebComponentType winType, String winId, String ownerId, int zIndex, Point offset, boolean isContainer);

    Integer getId();

    WebComponentNodeType getType();

    String getName();

    boolean isShowing();

    WebComponentNode getParent(Window w);
}
