/*
 * An interface that declares no methods, so implementers take on nothing.
 */
package org.lordelio.toolkit.api.car;

public interface WebUIStateProvider {
}
