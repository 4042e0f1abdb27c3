/*
 * An empty public class with no fields, methods or state.
 */
package org.lordelio.toolkit.util;

public class WindowMessageInfos {
}
