package org.lordelio;

public class Constants {

    /**
     * System messages from the session pool older than this many milliseconds are dropped.
     */
    public static final long APP_SYSTEM_MSG_THRESHOLD = 10000;

    /**
     * By default, unfinished direct transfers expire after 60000 ms and are checked every 10000
     * ms.
     */
    public static final long DIRECT_TRANSFER_UNFINISHED_TRANSFER_EXPIRATION_DEFAULT = 60000;
    public static final long DIRECT_TRANSFER_UNFINISHED_TRANSFER_CHECKER_INTERVAL_MILLIS_DEFAULT = 10000;
}
