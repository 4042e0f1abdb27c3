/*
 * Forwards each SessionWatchdog call unchanged to a delegate and returns its result, so the
 * implementation can be replaced through setDefaultImpl. Until a delegate is set, every method
 * throws NullPointerException.
 */
package org.lordelio.dispatch;

import java.util.List;

import org.lordelio.ext.services.adapter.ServiceAdapter;
import org.lordelio.toolkit.api.lifecycle.ShutdownReason;

public class SessionWatchdogServiceAdapter implements SessionWatchdog, ServiceAdapter<SessionWatchdog> {

    /**
     * Package-private, so code in org.lordelio.dispatch can read or replace it without going
     * through setDefaultImpl.
     */
    SessionWatchdog defaultImpl;

    @Override
    public void resetInactivityTimers() {
        defaultImpl.resetInactivityTimers();
    }

    @Override
    public void scheduleShutdown(ShutdownReason reason) {
        defaultImpl.scheduleShutdown(reason);
    }

    @Override
    public void requestThreadDump() {
        defaultImpl.requestThreadDump();
    }

    @Override
    public boolean isTerminated() {
        return defaultImpl.isTerminated();
    }

    @Override
    public void notifyExit() {
        defaultImpl.notifyExit();
    }

    @Override
    public void notifyDisconnected() {
        defaultImpl.notifyDisconnected();
    }

    @Override
    public void notifyConnected() {
        defaultImpl.notifyConnected();
    }

    @Override
    public void notifyUserIds(List<String> userSSIds) {
        defaultImpl.notifyUserIds(userSSIds);
    }

    /**
     * The long value goes through as given, with no unit conversion or range check, so zero or
     * negative timeouts reach the delegate unchanged.
     */
    @Override
    public void setInactivityTimeout(long seconds) {
        defaultImpl.setInactivityTimeout(seconds);
    }

    /**
     * The int comes straight from the delegate; resetting it goes through the separate method
     * below, not through this getter.
     */
    @Override
    public int getEdtUnresponsivness() {
        return defaultImpl.getEdtUnresponsivness();
    }

    @Override
    public void resetEdtUnresponsivness() {
        defaultImpl.resetEdtUnresponsivness();
    }

    /**
     * A plain assignment with no null check. A later call, or a direct write to the field from the
     * same package, replaces the delegate for every following call.
     */
    @Override
    public void setDefaultImpl(SessionWatchdog defaultImpl) {
        this.defaultImpl = defaultImpl;
    }
}
