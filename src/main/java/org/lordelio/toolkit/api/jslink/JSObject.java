/*
 * An interface with no methods; JSObjectImpl implements it for one browser object.
 */
package org.lordelio.toolkit.api.jslink;

public interface JSObject {
}
