/*
 * Tests SwingComponentTreeSelector.select, which applies a CSS-like selector string to
 * ComponentTreeNodeMsgOut trees and returns matches in tree order. One fixed tree serves every
 * case: JFrame top holds JPanel main, which holds buttons ok and cancel and an unnamed label. It
 * covers combinators, attribute operators on text, numbers and booleans, pseudo selectors and
 * malformed parts.
 */
package org.lordelio.toolkit.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.lordelio.model.appframe.out.ComponentTreeNodeMsgOut;

public class SwingComponentTreeSelectorTest {
    /**
     * Adds the javax.swing prefix to the type and makes every node visible. It accepts a null
     * width so that missing properties can be tested.
     */
    private static ComponentTreeNodeMsgOut n(String type, String name, Integer width, boolean enabled, ComponentTreeNodeMsgOut... kids) {
        ComponentTreeNodeMsgOut c = new ComponentTreeNodeMsgOut();
        c.setComponentType("javax.swing." + type);
        c.setName(name);
        c.setWidth(width);
        c.setEnabled(enabled);
        c.setVisible(true);
        c.setComponents(Arrays.asList(kids));
        return c;
    }

    private final ComponentTreeNodeMsgOut ok = n("JButton", "ok", 100, true), cancel = n("JButton", "cancel", 80, false),
            label = n("JLabel", null, null, true), panel = n("JPanel", "main", 400, true, ok, cancel, label),
            frame = n("JFrame", "top", 800, true, panel);
    private final List<ComponentTreeNodeMsgOut> roots = Arrays.asList(frame);

    private List<ComponentTreeNodeMsgOut> sel(String s) {
        return SwingComponentTreeSelector.select(s, roots);
    }

    private static List<ComponentTreeNodeMsgOut> l(ComponentTreeNodeMsgOut... c) {
        return Arrays.asList(c);
    }

    @Test
    public void selectsButtonByTypeAndNameThroughParts() {
        assertEquals(l(cancel), sel("JFrame[name=top] JPanel >JButton[name=cancel]"));
    }

    @Test
    public void combinators() {
        assertEquals(roots, sel("  "));
        // A descendant step can match the node itself: panel is returned though no JPanel contains
        // it.
        assertEquals(l(panel), sel("JPanel JPanel"));
        assertEquals(l(ok, cancel), sel("JFrame JButton"));
        assertEquals(l(ok, cancel), sel("JPanel >JButton"));
        assertEquals(l(), sel("JFrame >JButton"));
        // A bare + takes the next sibling of any type, here cancel. So +JLabel finds nothing after
        // ok, and the last child, label, has no next sibling at all.
        assertEquals(l(cancel), sel("JButton[name=ok] +"));
        assertEquals(l(), sel("JButton[name=ok] +JLabel"));
        assertEquals(l(), sel("JLabel +"));
        // ~ takes every later sibling, and label comes back once although both buttons precede it.
        assertEquals(l(cancel, label), sel("JButton[name=ok] ~"));
        assertEquals(l(label), sel("JButton ~JLabel"));
        assertEquals(l(), sel("JFrame ~"));
    }

    @Test
    public void attributesOnStringsNumbersAndBooleans() {
        assertEquals(l(ok), sel("[name=ok]"));
        assertEquals(l(ok), sel("[name=\"ok\"]"));
        assertEquals(l(frame, panel, cancel), sel("[name!=ok]"));
        assertEquals(l(cancel), sel("[name*=anc]"));
        assertEquals(l(cancel), sel("[name^=ca]"));
        assertEquals(l(cancel), sel("[name$=cel]"));
        // Numbers match within a small tolerance: 0.0005 off still matches 100, while 0.002 off
        // does not.
        assertEquals(l(ok), sel("[width=100.0005]"));
        assertEquals(l(), sel("[width=100.002]"));
        assertEquals(l(frame, panel, cancel), sel("[width!=100.0005]"));
        // Brackets combine as AND, so 80 ≤ width < 400 keeps ok and cancel.
        assertEquals(l(ok, cancel), sel("[width>=80][width<400]"));
        assertEquals(l(frame, panel), sel("[width>100][width<=800]"));
        assertEquals(l(), sel("[width=abc]"));
        assertEquals(l(cancel), sel("[enabled=false]"));
        // yes is read as false and TRUE as true, so [enabled=yes] selects the disabled cancel.
        assertEquals(l(cancel), sel("[enabled=yes]"));
        assertEquals(l(frame, panel, ok, label), sel("[enabled!=false]"));
        assertEquals(l(frame, panel, ok, cancel, label), sel("[visible=TRUE][hidden=false]"));
    }

    @Test
    public void nullPropertyFailsEveryOperator() {
        // A null property fails every operator, != included, as does an attribute that no node
        // has.
        for (String op : new String[] {"=", "!=", "*=", "^=", "$="})
            assertEquals(op, l(), sel("JLabel[name" + op + "x]"));
        for (String op : new String[] {"=", "!=", ">", "<", ">=", "<="})
            assertEquals(op, l(), sel("JLabel[width" + op + "1]"));
        assertEquals(l(), sel("JLabel[selected!=true]"));
        assertEquals(l(), sel("JLabel[nosuch!=x]"));
    }

    @Test
    public void pseudoSelectorsAndBadParts() {
        // An unparsable index behaves as 1 here, while 2 picks the second child.
        assertEquals(l(ok), sel("JButton:nth-child(x)"));
        assertEquals(l(cancel), sel("JButton:nth-child(2)"));
        assertEquals(l(panel), sel("JButton:parent"));
        assertEquals(l(), sel("JFrame:parent"));
        // One invalid part, or a fully qualified type, empties the whole result.
        assertEquals(l(), sel("JPanel bad!part JButton"));
        assertEquals(l(), sel("JPanel javax.swing.JButton"));
    }

    @Test
    public void parentLinksDoNotCarryOver() {
        assertEquals(l(panel), sel("JButton:parent"));
        // Taken as the only root, cancel keeps nothing from the earlier walk over the full tree.
        // It has no siblings for ~, and label alone is not a last child.
        List<ComponentTreeNodeMsgOut> alone = l(cancel);
        assertEquals(alone, SwingComponentTreeSelector.select("root", alone));
        assertEquals(alone, SwingComponentTreeSelector.select("JButton:root", alone));
        assertEquals(l(), SwingComponentTreeSelector.select("~", alone));
        assertEquals(l(), SwingComponentTreeSelector.select(":last-child", l(label)));
        try {
            // A null root throws NullPointerException, and select still works normally afterwards.
            SwingComponentTreeSelector.select("JFrame", Arrays.asList(frame, null));
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(alone, SwingComponentTreeSelector.select("root", alone));
    }
}
