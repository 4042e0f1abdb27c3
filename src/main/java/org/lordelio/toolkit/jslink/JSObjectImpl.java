package org.lordelio.toolkit.jslink;

import org.lordelio.toolkit.api.jslink.JSObject;

/**
 * Stands for one object in the browser page.
 */
public class JSObjectImpl implements JSObject {

    /**
     * The id of the browser object; null is the page's window object.
     */
    private final String id;

    public JSObjectImpl(String id) {
        this.id = id;
    }
}
