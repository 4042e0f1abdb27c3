/*
 * Declares a session watchdog's operations: inactivity timers and timeout, scheduled shutdown,
 * thread dumps, connection, exit and user notices, and an Edt unresponsiveness value that can be
 * read and reset.
 */
package org.lordelio.dispatch;

import java.util.List;

import org.lordelio.toolkit.api.lifecycle.ShutdownReason;

public interface SessionWatchdog {

    void resetInactivityTimers();

    void scheduleShutdown(ShutdownReason reason);

    void requestThreadDump();

    boolean isTerminated();

    void notifyExit();

    void notifyDisconnected();

    void notifyConnected();

    void notifyUserIds(List<String> users);

    void setInactivityTimeout(long numberSeconds);

    int getEdtUnresponsivness();

    void resetEdtUnresponsivness();


}
