/*
 * Supplies the JSObject API by returning a new JSObjectImpl built with null.
 */
package org.lordelio.toolkit.jslink;

import org.lordelio.toolkit.api.jslink.JSObject;
import org.lordelio.toolkit.api.jslink.JSObjectApi;

public class JSObjectApiImpl implements JSObjectApi{

    @Override
    public JSObject newJSObject() {
        return new JSObjectImpl(null);
    }
}
