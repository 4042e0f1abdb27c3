/*
 * GraphicsConfiguration for the screen of one browser tab, paired one to one with the
 * WebScreenDevice made in its constructor. Three factories build it: from a tab state message,
 * which also hands the user screen and browser bounds to the device; from a mirror handshake, at
 * offset 0 as a connected primary tab; or as a default with no tab, disconnected, at ratio 1. Size
 * and pixel ratios change later through update, which the device calls. The package-private state
 * fields are read and written by other classes in this package, such as
 * WebScreenDevice.isConnected reading tabState.
 */
package org.lordelio.toolkit.ge;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;

import org.lordelio.model.common.ConnectionHandshakeMsg;
import org.lordelio.model.common.TabStateMsg;
import org.lordelio.settings.AppSettings;
import org.lordelio.toolkit.util.Util;

/**
 * The configuration of one tab's screen. Screens sit side by side, 10000 pixels apart per offset
 * index, so they never overlap.
 */
public class WebScreenConfig extends GraphicsConfiguration {

    /**
     * Mirrors TabStateMsg.State; createFromTabMsg maps it by name with valueOf, so a name missing
     * here throws IllegalArgumentException.
     */
    public enum TabState {
        Connected, Disconnected
    }

    /**
     * Mirrors TabStateMsg.Origin and is mapped the same way by name.
     */
    public enum TabOrigin {
        Primary, Undocked
    }

    /**
     * Package-private and mutable after construction; WebScreenDevice reads it to answer
     * isConnected.
     */
    TabState tabState;
    float realDpr;
    /**
     * Derived in update. A realDpr of 0 or less gives 1, for example 0 gives 1 and 1.5 stays 1.5.
     */
    float ddDpr;
    /**
     * Derived in update as the rounded ratio, at least 1: 1.4 gives 1 and 1.5 gives 2.
     */
    float pngDpr;
    boolean closing;

    private final int offsetIndex;
    private final String tabId;
    private final TabOrigin tabOrigin;
    private Dimension screenSize;
    private final WebScreenDevice device;

    private WebScreenConfig(int offsetIndex, String tabId, int width, int height, float realDpr, TabState tabState, TabOrigin tabOrigin) {
        this.offsetIndex = offsetIndex;
        this.tabId = tabId;
        this.tabState = tabState;
        this.tabOrigin = tabOrigin;
        // Sets the size and all three ratios before the device exists; the device constructor only
        // keeps this reference.
        update(width, height, realDpr);
        this.device = new WebScreenDevice(this);
    }

    public static WebScreenConfig createFromTabMsg(int offsetIndex, TabStateMsg msg) {
        // Width and height are raised to the defaults of SCREEN_WIDTH and SCREEN_HEIGHT: a desktop
        // of 200 by 500 becomes 320 by 500. The message's Integer sizes are unboxed here.
        WebScreenConfig config = new WebScreenConfig(offsetIndex, msg.getId(), floorWidth(msg.getDesktopWidth()), floorHeight(msg.getDesktopHeight()), msg.getDpr(),
                TabState.valueOf(msg.getState().name()), TabOrigin.valueOf(msg.getOrigin().name()));
        // The device keeps the user screen only when it is non-null, and the browser bounds only
        // when all four values are present.
        config.device.updateUserScreenInfo(msg.getUserScreenInfo(), msg.getBrowserX(), msg.getBrowserY(), msg.getBrowserOuterWidth(), msg.getBrowserOuterHeight());
        return config;
    }

    public static WebScreenConfig createFromMirrorHandshake(ConnectionHandshakeMsg handshake) {
        return new WebScreenConfig(0, handshake.getTabId(), floorWidth(handshake.getDesktopWidth()), floorHeight(handshake.getDesktopHeight()), handshake.getCurrentDpr(),
                TabState.Connected, TabOrigin.Primary);
    }

    public static WebScreenConfig createDefault(int width, int height) {
        // A null tab id makes the device report its id as "default".
        return new WebScreenConfig(0, null, width, height, 1, TabState.Disconnected, TabOrigin.Primary);
    }

    private static int floorWidth(int width) {
        // Reads the enum's default, not the system property, so setting lordelio.screenWidth does
        // not change this minimum.
        return Math.max((Integer) AppSettings.SCREEN_WIDTH.getDefaultValue(), width);
    }

    private static int floorHeight(int height) {
        return Math.max((Integer) AppSettings.SCREEN_HEIGHT.getDefaultValue(), height);
    }

    void update(int width, int height, float realDpr) {
        // A fresh Dimension each time; getScreenSize hands out copies, so callers cannot change
        // the stored size.
        this.screenSize = new Dimension(width, height);
        this.realDpr = realDpr;
        this.ddDpr = Util.fixDdDpr(realDpr);
        this.pngDpr = Util.fixPngDpr(realDpr);
    }

    @Override
    public WebScreenDevice getDevice() {
        return device;
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public ColorModel getColorModel(int transparency) {
        return ColorModel.getRGBdefault();
    }

    @Override
    public AffineTransform getDefaultTransform() {
        // With UI scaling on, the scale is realDpr itself, not ddDpr or pngDpr: 2.0 gives a 2x
        // transform. Otherwise the transform is identity.
        if (WebGraphicsEnvironment.isUiScaleEnabled()) {
            return AffineTransform.getScaleInstance(realDpr, realDpr);
        }
        return new AffineTransform();
    }

    @Override
    public AffineTransform getNormalizingTransform() {
        return new AffineTransform();
    }

    @Override
    public Rectangle getBounds() {
        // Offset index 2 puts the screen at x 20000. Screens stay apart only while each width
        // stays at or below 10000.
        return new Rectangle(offsetIndex * 10000, 0, screenSize.width, screenSize.height);
    }

    public float getRealDpr() {
        return realDpr;
    }

    public int getOffsetIndex() {
        return offsetIndex;
    }

    public Dimension getScreenSize() {
        return new Dimension(screenSize);
    }

    String getTabId() {
        return tabId;
    }

    TabOrigin getTabOrigin() {
        return tabOrigin;
    }
}
