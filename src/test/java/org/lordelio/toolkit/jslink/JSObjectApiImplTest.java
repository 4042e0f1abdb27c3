/*
 * Checks that newJSObject returns a JSObjectImpl and that two calls give two distinct objects.
 */
package org.lordelio.toolkit.jslink;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.lordelio.toolkit.api.jslink.JSObject;

public class JSObjectApiImplTest {

    @Test
    public void newJSObjectGivesANewObjectOnEveryCall() {
        JSObjectApiImpl api = new JSObjectApiImpl();
        JSObject first = api.newJSObject();
        JSObject second = api.newJSObject();
        assertTrue(first instanceof JSObjectImpl);
        assertNotSame(first, second);
    }
}
