/*
 * Holds a frame id, a message size and a send time, all fixed at construction, with a getter for
 * each and no other behaviour.
 */
package org.lordelio.util;

/**
 * A frame sent to a tab and not yet acknowledged.
 */
public class PendingRenderFrame {

    private final String frameId;
    private final int msgSize;
    /**
     * Stored as given with no unit check. Anything comparing against it must use the same clock.
     */
    private final long sentTimeNano;

    public PendingRenderFrame(String frameId, int msgSize, long sentTimeNano) {
        this.frameId = frameId;
        this.msgSize = msgSize;
        this.sentTimeNano = sentTimeNano;
    }

    public String getFrameId() {
        return frameId;
    }

    public int getMsgSize() {
        return msgSize;
    }

    public long getSentTimeNano() {
        return sentTimeNano;
    }
}
