/*
 * An empty class with no fields or methods, so it carries no data.
 */
package org.lordelio.model.appframe.out;

public class AccessibilityMsgOut {
}
