/*
 * GraphicsDevice for one browser tab, with exactly one configuration, the WebScreenConfig that
 * made it; tab id, size, origin and connection state are all read from that config. It keeps the
 * latest user screen info and browser bounds. For frame flow control it has two modes: a plain
 * ready flag set from outside, or a dynamic mode that compares the number of unacknowledged frames
 * with pendingAckLimit. Frames are pushed in send order, an acknowledgement pops every frame up to
 * and including the acknowledged one, and a timeout sweep pops stale frames; all flow-control
 * methods synchronize on the device.
 */
package org.lordelio.toolkit.ge;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.lordelio.model.common.UserScreenInfoMsg;
import org.lordelio.toolkit.util.Util;
import org.lordelio.util.PendingRenderFrame;

/**
 * The screen of one browser tab. It also controls the flow of frames to the tab: the paint thread
 * pushes each frame it sends and the ack thread pops the acknowledged ones.
 */
public class WebScreenDevice extends GraphicsDevice {

    /**
     * Set once, in the constructor, to the config that owns this device.
     */
    WebScreenConfig webScreenConfig;

    private UserScreenInfoMsg userScreenInfo;
    /**
     * Stays null until a message carries all four browser values; later partial messages keep the
     * old bounds.
     */
    private Rectangle browserBounds;

    /**
     * Starts ready, so the first frame can go before any ready state arrives.
     */
    private boolean readyToReceive = true;
    private long lastReadyStateTimeNano = System.nanoTime();
    /**
     * Oldest first, in send order; popPendingRenderFrames relies on that order.
     */
    private final LinkedList<PendingRenderFrame> pendingRenderFrames = new LinkedList<>();
    /**
     * Starts at 1, so in dynamic mode only one frame can be unacknowledged until
     * updatePendingAckLimit raises it.
     */
    private int pendingAckLimit = 1;

    WebScreenDevice(WebScreenConfig webScreenConfig) {
        this.webScreenConfig = webScreenConfig;
    }

    @Override
    public int getType() {
        return TYPE_RASTER_SCREEN;
    }

    @Override
    public String getIDstring() {
        // The default screen has no tab id and reports "default".
        return getTabId() != null ? getTabId() : "default";
    }

    @Override
    public GraphicsConfiguration[] getConfigurations() {
        // A new one-element array on each call.
        return new GraphicsConfiguration[] { webScreenConfig };
    }

    @Override
    public WebScreenConfig getDefaultConfiguration() {
        return webScreenConfig;
    }

    public String getTabId() {
        return webScreenConfig.getTabId();
    }

    public String getSecuritySuffix() {
        // A tab id such as "abc_x1" gives "x1"; an id without '_' gives null.
        return Util.getSecuritySuffixFromTabId(getTabId());
    }

    public Dimension getScreenSize() {
        return webScreenConfig.getScreenSize();
    }

    public WebScreenConfig.TabOrigin getTabOrigin() {
        return webScreenConfig.getTabOrigin();
    }

    public boolean isConnected() {
        // Reads the config's tabState, which other code in the package can change; this read is
        // not synchronized.
        return webScreenConfig.tabState == WebScreenConfig.TabState.Connected;
    }

    public void update(int width, int height, float realDpr) {
        // Changes the shared config, so its bounds and transform reflect the new size and ratio at
        // once.
        webScreenConfig.update(width, height, realDpr);
    }

    /**
     * Keeps the user's current screen; null leaves the kept one.
     */
    public void updateUserScreenInfo(UserScreenInfoMsg userScreenInfo) {
        if (userScreenInfo != null) {
            this.userScreenInfo = userScreenInfo;
        }
    }

    public void updateUserScreenInfo(UserScreenInfoMsg userScreenInfo, Integer browserX, Integer browserY, Integer browserOuterWidth, Integer browserOuterHeight) {
        updateUserScreenInfo(userScreenInfo);
        if (browserX != null && browserY != null && browserOuterWidth != null && browserOuterHeight != null) {
            // All or nothing: a message missing any of the four values leaves the old bounds as
            // they were.
            this.browserBounds = new Rectangle(browserX, browserY, browserOuterWidth, browserOuterHeight);
        }
    }

    public Dimension getUserScreenSize() {
        // Null until the first user screen info arrives; a new Dimension on each call.
        return userScreenInfo == null ? null : new Dimension(userScreenInfo.getWidth(), userScreenInfo.getHeight());
    }

    /**
     * With dynamic paint ack, ready while fewer frames are pending than the limit; else the flag.
     */
    public synchronized boolean isReadyToReceive(boolean dynamicPaintAck) {
        // In dynamic mode with a limit of 3, two pending frames give true and three give false.
        // Flag mode ignores the queue entirely.
        return dynamicPaintAck ? pendingRenderFrames.size() < pendingAckLimit : readyToReceive;
    }

    public synchronized void setReadyToReceive(boolean readyToReceive) {
        this.readyToReceive = readyToReceive;
        // Every call records the time, even when the value does not change; nanoTime values are
        // only meaningful as differences.
        this.lastReadyStateTimeNano = System.nanoTime();
    }

    public synchronized void pushPendingRenderFrame(String frameId, int msgSize) {
        // Appends at the tail with the send time; ids are not checked for duplicates.
        pendingRenderFrames.add(new PendingRenderFrame(frameId, msgSize, System.nanoTime()));
    }

    /**
     * Removes and returns the frames sent up to and including the acknowledged one; none when it
     * is not pending.
     */
    public synchronized List<PendingRenderFrame> popPendingRenderFrames(String frameId) {
        List<PendingRenderFrame> popped = new ArrayList<>();
        // An unknown or already popped id returns an empty list and leaves the queue alone. This
        // check comes first so the loop below always finds its id before the list runs out.
        if (pendingRenderFrames.stream().noneMatch(f -> f.getFrameId().equals(frameId))) {
            return popped;
        }
        PendingRenderFrame frame;
        // With the queue [a, b, c], an acknowledgement of b returns [a, b] and leaves [c]; with
        // duplicate ids the loop stops at the first match.
        do {
            frame = pendingRenderFrames.removeFirst();
            popped.add(frame);
        } while (!frame.getFrameId().equals(frameId));
        return popped;
    }

    public synchronized List<PendingRenderFrame> popTimedOutPendingRenderFrames(long ackTimeout) {
        List<PendingRenderFrame> popped = new ArrayList<>();
        long now = System.nanoTime();
        for (Iterator<PendingRenderFrame> it = pendingRenderFrames.iterator(); it.hasNext();) {
            PendingRenderFrame frame = it.next();
            // Elapsed milliseconds must be strictly greater than the timeout: with 1000, a frame
            // sent 1500 ms ago is popped and one sent exactly 1000 ms ago stays. Frames are
            // removed from anywhere in the queue, not only the head.
            if (TimeUnit.NANOSECONDS.toMillis(now - frame.getSentTimeNano()) > ackTimeout) {
                popped.add(frame);
                it.remove();
            }
        }
        return popped;
    }

    public synchronized void updatePendingAckLimit(int framesPerLatency) {
        // Zero or a negative count becomes 1, so at least one frame can always be in flight.
        pendingAckLimit = Math.max(1, framesPerLatency);
    }

    public synchronized long getLastReadyStateTimeNano() {
        // The time of the last setReadyToReceive call, or of construction when there has been
        // none.
        return lastReadyStateTimeNano;
    }
}
