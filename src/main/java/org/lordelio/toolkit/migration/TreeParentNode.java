/*
 * Mutable tree node that pairs a web component node with its child tree nodes. Both fields are
 * public and are changed directly.
 */
package org.lordelio.toolkit.migration;

import java.util.ArrayList;
import java.util.List;

public class TreeParentNode {

    public List<TreeParentNode> children = new ArrayList<>();
    public WebComponentNode container;

    public TreeParentNode(WebComponentNode container) {
        this.container = container;
    }

    @Override
    public String toString() {
        return container != null ? container.toString() : "null";
    }

}
