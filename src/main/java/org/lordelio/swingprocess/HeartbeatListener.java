/*
 * Callbacks for parsed session-pool messages and for a lapsed heartbeat.
 */
package org.lordelio.swingprocess;

public interface HeartbeatListener {

    void systemMessageReceived(HeartbeatEvent event);

    void heartbeatTimedOut();

}
