/*
 * An enum with no constants, so no value of it can exist.
 */
package org.lordelio.toolkit.api.lifecycle;

public enum ShutdownReason {
}
