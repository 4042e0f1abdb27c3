/*
 * Declares one factory method, which returns a new JSObject.
 */
package org.lordelio.toolkit.api.jslink;

public interface JSObjectApi {

	JSObject newJSObject();
}
