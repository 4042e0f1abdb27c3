/*
 * A ThreadFactory that stamps each new thread with a fixed name and daemon flag. The one-argument
 * getInstance makes non-daemon threads.
 */
package org.lordelio.util;

import java.util.concurrent.ThreadFactory;

/**
 * Gives every thread it makes the same name.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;

    private NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    public static NamedThreadFactory getInstance(String name) {
        return new NamedThreadFactory(name, false);
    }

    public static NamedThreadFactory getInstance(String name, boolean daemon) {
        return new NamedThreadFactory(name, daemon);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name);
        // This runs before the thread is started, which setDaemon requires. Daemon threads do not
        // keep the JVM alive on exit.
        t.setDaemon(daemon);
        return t;
    }
}
