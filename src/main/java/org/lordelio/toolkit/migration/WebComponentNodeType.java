/*
 * Kinds of web component node; SwingWebComponentNode reports swing.
 */
package org.lordelio.toolkit.migration;

public enum WebComponentNodeType {
    swing,
    javafx,
}
