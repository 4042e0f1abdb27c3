/*
 * Checks that SessionWatchdogServiceAdapter passes each call, in order and with its arguments, to
 * the implementation set through setDefaultImpl. It also checks that the adapter returns that
 * implementation's results, and that setting a new implementation sends later calls only to the
 * new one.
 */
package org.lordelio.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SessionWatchdogServiceAdapterTest {

    /**
     * A dynamic proxy that records each call as "name[args]", or just "name" when there are no
     * arguments. It answers TRUE for boolean methods, edt for int methods and null for everything
     * else, so void methods work too.
     */
    private static SessionWatchdog recorder(List<String> calls, int edt) {
        return (SessionWatchdog) Proxy.newProxyInstance(SessionWatchdog.class.getClassLoader(), new Class<?>[] { SessionWatchdog.class }, (p, m, args) -> {
            calls.add(m.getName() + (args == null ? "" : Arrays.asList(args)));
            return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? (Object) edt : null;
        });
    }

    @Test
    public void forwardsEveryCallToTheImplementationHandedIn() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        List<String> users = Arrays.asList("u1", "u2");
        SessionWatchdogServiceAdapter adapter = new SessionWatchdogServiceAdapter();
        adapter.setDefaultImpl(recorder(first, 7));

        adapter.resetInactivityTimers();
        adapter.scheduleShutdown(null);
        adapter.requestThreadDump();
        assertTrue(adapter.isTerminated());
        adapter.notifyExit();
        adapter.notifyDisconnected();
        adapter.notifyConnected();
        adapter.notifyUserIds(users);
        adapter.setInactivityTimeout(42);
        assertEquals(7, adapter.getEdtUnresponsivness());
        adapter.resetEdtUnresponsivness();

        // Eleven calls, recorded in exactly the order they were made. The list argument appears
        // nested, as "[[u1, u2]]".
        assertEquals(Arrays.asList("resetInactivityTimers", "scheduleShutdown[null]", "requestThreadDump", "isTerminated", "notifyExit", "notifyDisconnected",
                "notifyConnected", "notifyUserIds[[u1, u2]]", "setInactivityTimeout[42]", "getEdtUnresponsivness", "resetEdtUnresponsivness"), first);

        // After the swap, the new proxy answers 3 while the first list stays at 11 entries, so
        // nothing reaches the old implementation any more.
        adapter.setDefaultImpl(recorder(second, 3));
        assertEquals(3, adapter.getEdtUnresponsivness());
        assertEquals(11, first.size());
        assertEquals(Arrays.asList("getEdtUnresponsivness"), second);
    }
}
