/*
 * An empty class with no fields or methods of its own.
 */
package org.lordelio.toolkit.api.action;

public class WebActionEvent {
}
