package org.lordelio.swingprocess;

/**
 * What the session pool tells the process.
 */
public enum SessionPoolIOEventIn {
    /**
     * Lowercase names, so valueOf needs the exact text.
     */
    ping, kill, recover, connect, steal, disconnect, launch, prelaunch
}
