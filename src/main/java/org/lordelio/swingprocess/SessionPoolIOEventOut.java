package org.lordelio.swingprocess;

/**
 * What the process tells the session pool.
 */
public enum SessionPoolIOEventOut {
    /**
     * Lowercase names, so valueOf needs the exact text.
     */
    launched, prelaunched, exit
}
