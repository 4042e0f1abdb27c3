package org.lordelio.toolkit.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.lordelio.model.appframe.out.ComponentTreeNodeMsgOut;

/**
 * Static utility class for selecting Swing components in CSS-like component trees.
 * Supports type matching, combinators (CSS style), attribute selectors, and pseudo-selectors.
 * Combinators: descendant " ", child ">", next-sibling "+", subsequent-sibling "~".
 * Pseudo-selectors like :first-child, :last-child, :root, :nth-child(n), :parent, etc.
 * Uses thread-local parent map for accurate parent-child relationships in component paths.
 */
public class SwingComponentTreeSelector {
    /**
     * The whole part must match or it selects nothing. A part holds at most one pseudo-selector,
     * and the type is limited to letters, digits, '$' and '_', so a dotted name like
     * "javax.swing.JButton" cannot be written here.
     */
    private static final Pattern SELECTOR_PATTERN = Pattern.compile("(?<combinator>[>~+]?)(?<type>[A-Za-z0-9$_]*?)(?<attrs>(\\[[^]]+\\])*)(?<pseudo>:[a-z-]+(\\([^)]*\\))?)?");
    /**
     * Quotes around the value are optional and are removed, so [name="a"] and [name=a] compare the
     * same text. The value cannot contain ']' or '"'.
     */
    private static final Pattern ATTR_PATTERN = Pattern.compile("\\[(?<name>[a-zA-Z0-9$_-]+?)\\s*(?<op>=|!=|>=|<=|>|<|\\*=|\\^=|\\$=)\\s*\"?(?<value>[^]\"]*)\"?\\]");
    /**
     * Only a single optional parenthesised argument is read, as in :nth-child(2). Any argument
     * given to other pseudo names is ignored.
     */
    private static final Pattern PSEUDO_PATTERN = Pattern.compile(":(?<name>[a-z-]+)(?:\\((?<param>[^)]*)\\))?");

    // ThreadLocal parent map for accurate parent-child relationships
    private static final ThreadLocal<Map<ComponentTreeNodeMsgOut, ComponentTreeNodeMsgOut>> parentMap = ThreadLocal.withInitial(HashMap::new);

    /**
     * Selects component trees from the given roots using the provided path selector.
     * Supports combinators: descendant " ", child ">", next-sibling "+", subsequent-sibling "~".
     * Builds thread-local parent map for accurate parent-based pseudo-selectors. Returns flattened list of matches.
     *
     * @param selector the selector string (e.g., "JFrame [name=top] >JButton:parent")
     * @param roots    the root components to search from
     * @return list of selected component trees
     */
    public static List<ComponentTreeNodeMsgOut> select(String selector, List<ComponentTreeNodeMsgOut> roots) {
        // A null or blank selector returns a copy of roots unfiltered, never null.
        if (selector == null || selector.trim().isEmpty()) {
            return new ArrayList<>(roots);
        }

        // The map is empty here because the previous call cleared it in its finally block. So
        // getParent returns null for every root and all roots are kept.
        if ("root".equals(selector.trim())) {
            return roots.stream().filter(c -> isRootComponent(c)).collect(Collectors.toList());
        }

        // The finally block clears the map even when a part throws, so no parent links carry over
        // to the next call on this thread.
        try {
            // Build parent-child mapping once for entire tree traversal
            buildParentChildMapping(roots);

            // Split by spaces not inside [] or ()
            String[] parts = selector.trim().split("\\s+(?![^()\\[]*[\\])])");
            // Each part runs against the result of the previous part, so parts narrow or move the
            // set from left to right.
            List<ComponentTreeNodeMsgOut> current = new ArrayList<>(roots);
            for (String part : parts) {
                current = processSelector(part.trim(), current);
            }
            return current;
        } finally {
            parentMap.get().clear(); // Clear the thread-local map after use
        }
    }

    /**
     * Builds parent-child mapping from root components for accurate parent relationships.
     * Traverses entire component tree recursively.
     *
     * @param roots the root components
     */
    private static void buildParentChildMapping(List<ComponentTreeNodeMsgOut> roots) {
        Map<ComponentTreeNodeMsgOut, ComponentTreeNodeMsgOut> map = parentMap.get();
        map.clear();
        for (ComponentTreeNodeMsgOut root : roots) {
            buildParentChildMappingRecursive(root, null, map);
        }
    }

    /**
     * Recursive helper for building parent-child mapping.
     *
     * @param node   the current component node
     * @param parent the parent of the node
     * @param map    the mapping being built
     */
    private static void buildParentChildMappingRecursive(ComponentTreeNodeMsgOut node, ComponentTreeNodeMsgOut parent, Map<ComponentTreeNodeMsgOut, ComponentTreeNodeMsgOut> map) {
        if (parent != null) {
            map.put(node, parent);
        }
        if (node.getComponents() != null) {
            for (ComponentTreeNodeMsgOut child : node.getComponents()) {
                buildParentChildMappingRecursive(child, node, map);
            }
        }
    }

    /**
     * Processes a single selector part against the current contexts, applying combinator.
     *
     * @param selector the selector part (e.g., ">JButton:visible")
     * @param contexts the current context components
     * @return the selected components after processing
     */
    private static List<ComponentTreeNodeMsgOut> processSelector(String selector, List<ComponentTreeNodeMsgOut> contexts) {
        // An unparseable part yields an empty list, which empties the result of every following
        // part.
        List<ComponentTreeNodeMsgOut> results = new ArrayList<>();
        Matcher matcher = SELECTOR_PATTERN.matcher(selector);
        if (!matcher.matches()) {
            return results;
        }

        String combinator = matcher.group("combinator");
        String type = matcher.group("type");
        String attrs = matcher.group("attrs");
        String pseudo = matcher.group("pseudo");

        for (ComponentTreeNodeMsgOut context : contexts) {
            // Type, attribute and pseudo filters run in that order. Pseudo selectors like :parent
            // or :siblings therefore act on nodes that already passed the type and attribute
            // checks.
            List<ComponentTreeNodeMsgOut> candidates = getCandidates(context, combinator);
            candidates = filterByType(candidates, type);
            candidates = filterByAttributes(candidates, attrs);
            candidates = filterByPseudo(candidates, pseudo, context);
            results.addAll(candidates);
        }

        // The same node can be reached from several contexts. distinct() keeps the first
        // occurrence and drops the rest.
        return results.stream().distinct().collect(Collectors.toList()); // Dedupe
    }

    /**
     * Gets candidate components based on combinator.
     *
     * @param context    the context component
     * @param combinator the combinator ("", ">", "~", "+")
     * @return list of candidates
     */
    private static List<ComponentTreeNodeMsgOut> getCandidates(ComponentTreeNodeMsgOut context, String combinator) {
        List<ComponentTreeNodeMsgOut> candidates = new ArrayList<>();
        // The combinator group matches an empty string when absent, so "" means descendant. An
        // unknown value cannot occur because the regex only allows these characters.
        switch (combinator == null ? "" : combinator) {
            case "": // Descendant (recursive)
                // The context itself is included, so "JPanel JPanel" also matches each context
                // panel.
                getAllDescendants(context, candidates);
                break;
            case ">": // Direct children
                if (context.getComponents() != null) {
                    candidates.addAll(context.getComponents());
                }
                break;
            case "~": // Subsequent siblings (all following siblings)
                candidates.addAll(getSiblings(context, false)); // All following
                break;
            case "+": // Next sibling (adjacent following sibling)
                candidates.addAll(getSiblings(context, true)); // Adjacent only
                break;
        }
        return candidates;
    }

    /**
     * Recursively gets a component and all of its descendants.
     *
     * @param root        the root component
     * @param descendants list to add descendants to
     */
    private static void getAllDescendants(ComponentTreeNodeMsgOut root, List<ComponentTreeNodeMsgOut> descendants) {
        // The root is added before its children, giving pre-order: parent first, then each subtree
        // in list order.
        descendants.add(root); // Includes the root itself
        if (root.getComponents() != null) {
            for (ComponentTreeNodeMsgOut child : root.getComponents()) {
                getAllDescendants(child, descendants);
            }
        }
    }

    /**
     * Gets sibling components based on adjacency.
     *
     * @param component    the component to find siblings for
     * @param adjacentOnly true for next sibling only, false for all following siblings
     * @return list of siblings
     */
    private static List<ComponentTreeNodeMsgOut> getSiblings(ComponentTreeNodeMsgOut component, boolean adjacentOnly) {
        List<ComponentTreeNodeMsgOut> siblings = new ArrayList<>();
        // A root has no recorded parent, so it has no siblings.
        ComponentTreeNodeMsgOut parent = getParent(component);
        if (parent != null && parent.getComponents() != null) {
            List<ComponentTreeNodeMsgOut> children = parent.getComponents();
            // indexOf uses equals(). If the node is absent, index is -1, and the loop below then
            // returns every child.
            int index = children.indexOf(component);
            if (adjacentOnly) {
                if (index >= 0 && index < children.size() - 1) {
                    siblings.add(children.get(index + 1));
                }
            } else {
                for (int i = index + 1; i < children.size(); i++) {
                    siblings.add(children.get(i));
                }
            }
        }
        return siblings;
    }

    /**
     * Filters candidates by type, matching the full type name or its simple-name suffix.
     *
     * @param candidates the candidate components
     * @param type       the type string
     * @return filtered list
     */
    private static List<ComponentTreeNodeMsgOut> filterByType(List<ComponentTreeNodeMsgOut> candidates, String type) {
        if (type == null || type.isEmpty()) {
            return candidates;
        }
        return candidates.stream()
                .filter(c -> c.getComponentType() != null &&
                             (c.getComponentType().equals(type) ||
                              c.getComponentType().endsWith("." + type)))
                .collect(Collectors.toList());
    }

    /**
     * Filters candidates by attributes.
     *
     * @param candidates the candidate components
     * @param attrs      the attributes string
     * @return filtered list
     */
    private static List<ComponentTreeNodeMsgOut> filterByAttributes(List<ComponentTreeNodeMsgOut> candidates, String attrs) {
        if (attrs == null || attrs.isEmpty()) {
            return candidates;
        }
        // Every bracketed attribute is combined with AND. Text in attrs that ATTR_PATTERN does not
        // match adds no condition.
        Predicate<ComponentTreeNodeMsgOut> filter = c -> true;
        Matcher attrMatcher = ATTR_PATTERN.matcher(attrs);
        while (attrMatcher.find()) {
            final String name = attrMatcher.group("name");
            final String op = attrMatcher.group("op");
            final String value = attrMatcher.group("value");
            // These locals are final copies so each lambda captures its own name, op and value.
            filter = filter.and(c -> matchAttribute(c, name, op, value));
        }
        return candidates.stream().filter(filter).collect(Collectors.toList());
    }

    /**
     * Filters or maps candidates by pseudo-selector.
     *
     * @param candidates the candidate components
     * @param pseudo     the pseudo-selector string (e.g., ":parent", ":nth-child(2)")
     * @param context    the context component the candidates were taken from
     * @return filtered list
     */
    private static List<ComponentTreeNodeMsgOut> filterByPseudo(List<ComponentTreeNodeMsgOut> candidates, String pseudo, ComponentTreeNodeMsgOut context) {
        if (pseudo == null || pseudo.isEmpty()) {
            return candidates;
        }

        Matcher pseudoMatcher = PSEUDO_PATTERN.matcher(pseudo);
        if (pseudoMatcher.matches()) {
            String pseudoName = pseudoMatcher.group("name");
            String param = pseudoMatcher.group("param");

            switch (pseudoName) {
                case "first-child":
                    return candidates.stream().filter(c1 -> isFirstChild(c1)).collect(Collectors.toList());
                case "last-child":
                    return candidates.stream().filter(c1 -> isLastChild(c1)).collect(Collectors.toList());
                case "nth-child":
                    // A missing or non-numeric argument falls back to 1, so :nth-child(x) behaves
                    // like :first-child.
                    int n = param != null ? parseNthParam(param) : 1;
                    return candidates.stream().filter(c1 -> isNthChild(c1, n)).collect(Collectors.toList());
                case "root":
                    return candidates.stream().filter(c1 -> isRootComponent(c1)).collect(Collectors.toList());
                case "parent":
                    // This maps each candidate to its parent rather than filtering. Roots drop
                    // out, and shared parents appear once.
                    return candidates.stream().map(c1 -> getParent(c1)).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                case "ancestors":
                    List<ComponentTreeNodeMsgOut> ancestors = new ArrayList<>();
                    for (ComponentTreeNodeMsgOut c : candidates) {
                        ancestors.addAll(getAncestors(c));
                    }
                    return ancestors.stream().distinct().collect(Collectors.toList());
                case "descendants":
                    List<ComponentTreeNodeMsgOut> descendants = new ArrayList<>();
                    for (ComponentTreeNodeMsgOut c : candidates) {
                        getAllDescendants(c, descendants);
                    }
                    return descendants.stream().distinct().collect(Collectors.toList());
                case "siblings":
                    List<ComponentTreeNodeMsgOut> siblings = new ArrayList<>();
                    for (ComponentTreeNodeMsgOut c : candidates) {
                        siblings.addAll(getAllSiblings(c));
                    }
                    return siblings.stream().distinct().collect(Collectors.toList());
                case "next-sibling":
                    // Candidates with no following sibling are dropped. Duplicates are kept here,
                    // unlike :parent.
                    return candidates.stream().map(c1 -> getNextSibling(c1)).filter(Objects::nonNull).collect(Collectors.toList());
                case "prev-sibling":
                    return candidates.stream().map(c1 -> getPrevSibling(c1)).filter(Objects::nonNull).collect(Collectors.toList());
                case "enabled":
                    return candidates.stream().filter(ComponentTreeNodeMsgOut::isEnabled).collect(Collectors.toList());
                case "disabled":
                    return candidates.stream().filter(c1 -> !c1.isEnabled()).collect(Collectors.toList());
                case "visible":
                    return candidates.stream().filter(ComponentTreeNodeMsgOut::isVisible).collect(Collectors.toList());
                case "hidden":
                    return candidates.stream().filter(c1 -> !c1.isVisible()).collect(Collectors.toList());
            }
        }

        // Unknown pseudo names leave the candidates unchanged.
        return candidates;
    }

    private static boolean isFirstChild(ComponentTreeNodeMsgOut component) {
        ComponentTreeNodeMsgOut parent = getParent(component);
        if (parent != null && parent.getComponents() != null) {
            List<ComponentTreeNodeMsgOut> children = parent.getComponents();
            // The first child is identified by reference (==), while the parent lookup goes
            // through the map's equals().
            return !children.isEmpty() && children.get(0) == component;
        }
        return false;
    }

    private static boolean isLastChild(ComponentTreeNodeMsgOut component) {
        ComponentTreeNodeMsgOut parent = getParent(component);
        if (parent != null && parent.getComponents() != null) {
            List<ComponentTreeNodeMsgOut> children = parent.getComponents();
            return !children.isEmpty() && children.get(children.size() - 1) == component;
        }
        return false;
    }

    private static boolean isNthChild(ComponentTreeNodeMsgOut component, int n) {
        ComponentTreeNodeMsgOut parent = getParent(component);
        // n is 1-based. Zero or negative n matches nothing.
        if (parent != null && parent.getComponents() != null && n > 0) {
            List<ComponentTreeNodeMsgOut> children = parent.getComponents();
            int index = children.indexOf(component);
            return index == n - 1; // 1-indexed
        }
        return false;
    }

    private static int parseNthParam(String param) {
        try {
            return Integer.parseInt(param);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static List<ComponentTreeNodeMsgOut> getAncestors(ComponentTreeNodeMsgOut component) {
        List<ComponentTreeNodeMsgOut> ancestors = new ArrayList<>();
        ComponentTreeNodeMsgOut parent = getParent(component);
        while (parent != null) {
            ancestors.add(parent);
            // This climbs to the root. The list runs from nearest parent to the topmost ancestor.
            parent = getParent(parent);
        }
        return ancestors;
    }

    private static List<ComponentTreeNodeMsgOut> getAllSiblings(ComponentTreeNodeMsgOut component) {
        List<ComponentTreeNodeMsgOut> siblings = new ArrayList<>();
        ComponentTreeNodeMsgOut parent = getParent(component);
        if (parent != null && parent.getComponents() != null) {
            List<ComponentTreeNodeMsgOut> children = parent.getComponents();
            for (ComponentTreeNodeMsgOut child : children) {
                // Only the same instance is skipped, so an equal but distinct child still counts
                // as a sibling.
                if (child != component) {
                    siblings.add(child);
                }
            }
        }
        return siblings;
    }

    private static ComponentTreeNodeMsgOut getNextSibling(ComponentTreeNodeMsgOut component) {
        ComponentTreeNodeMsgOut parent = getParent(component);
        if (parent != null && parent.getComponents() != null) {
            List<ComponentTreeNodeMsgOut> children = parent.getComponents();
            int index = children.indexOf(component);
            return index >= 0 && index < children.size() - 1 ? children.get(index + 1) : null;
        }
        return null;
    }

    private static ComponentTreeNodeMsgOut getPrevSibling(ComponentTreeNodeMsgOut component) {
        ComponentTreeNodeMsgOut parent = getParent(component);
        if (parent != null && parent.getComponents() != null) {
            List<ComponentTreeNodeMsgOut> children = parent.getComponents();
            int index = children.indexOf(component);
            return index > 0 ? children.get(index - 1) : null;
        }
        return null;
    }

    /**
     * Gets parent component using the thread-local parent map.
     *
     * @param component the component to find parent for
     * @return parent component or null
     */
    private static ComponentTreeNodeMsgOut getParent(ComponentTreeNodeMsgOut component) {
        // This returns null for roots and for any node not reached from the roots given to
        // select().
        return parentMap.get().get(component);
    }

    private static boolean isRootComponent(ComponentTreeNodeMsgOut component) {
        return getParent(component) == null;
    }

    private static boolean matchAttribute(ComponentTreeNodeMsgOut c, String name, String op, String value) {
        Object actual = getProperty(c, name);
        // A property that is null, or an unknown name, fails every operator, including "!=".
        if (actual == null) {
            return false;
        }

        if (actual instanceof Number) {
            // Both sides are compared as doubles. "=" allows a difference below 0.001, so width
            // 100 equals "100.0005" but not "100.002".
            double num = ((Number) actual).doubleValue();
            double cmp;
            try {
                cmp = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                // A non-numeric value against a numeric property fails the comparison instead of
                // throwing.
                return false;
            }
            switch (op) {
                case "=":
                    return Math.abs(num - cmp) < 0.001;
                case "!=":
                    return Math.abs(num - cmp) >= 0.001;
                case ">":
                    return num > cmp;
                case "<":
                    return num < cmp;
                case ">=":
                    return num >= cmp;
                case "<=":
                    return num <= cmp;
            }
        } else if (actual instanceof Boolean) {
            boolean bool = (Boolean) actual;
            // Boolean.parseBoolean gives false for anything except a case-insensitive "true". So
            // [enabled=yes] is the same as [enabled=false].
            boolean cmp = Boolean.parseBoolean(value);
            switch (op) {
                case "=":
                    return bool == cmp;
                case "!=":
                    return bool != cmp;
            }
        } else {
            String str = actual.toString();
            switch (op) {
                case "=":
                    return str.equals(value);
                case "!=":
                    return !str.equals(value);
                case "*=":
                    return str.contains(value);
                case "^=":
                    return str.startsWith(value);
                case "$=":
                    return str.endsWith(value);
            }
        }
        return false;
    }

    private static Object getProperty(ComponentTreeNodeMsgOut c, String name) {
        // Names are case-insensitive, so "screenX" and "screenx" both work. "type" and
        // "componenttype" are aliases.
        switch (name.toLowerCase()) {
            case "name":
                return c.getName();
            case "enabled":
                return c.isEnabled();
            case "visible":
                return c.isVisible();
            case "width":
                return c.getWidth();
            case "height":
                return c.getHeight();
            case "screenx":
                return c.getScreenX();
            case "screeny":
                return c.getScreenY();
            case "componenttype":
                return c.getComponentType();
            case "type":
                return c.getComponentType();
            case "migrated":
                return c.isMigrated();
            case "rownumber":
                return c.getRowNumber();
            case "hidden":
                // The reverse of visible, so [hidden=true] matches the same nodes as
                // [visible=false].
                return !c.isVisible();
            case "columnheader":
                return c.getColumnHeader();
            case "value":
                return c.getValue();
            case "selected":
                return c.getSelected();
            case "winid":
                return c.getWinId();
            default:
                return null;
        }
    }
}
