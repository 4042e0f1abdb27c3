/*
 * Pairs each setting with its system property key and a default of mixed type: Long, Integer,
 * String or null. AppProp reads the property and falls back to the default's toString.
 */
package org.lordelio.settings;

/**
 * The toolkit's settings, each read from a system property with a default value.
 */
public enum AppSettings {
    LAST_HEARTBEAT_BEFORE_SHUTDOWN("lordelio.heartbeat.timeout", 15000L),
    /**
     * A null default makes AppProp.get return null when the property is absent.
     */
    IO_INPUT_PATH("lordelio.io.input", null),
    IO_OUTPUT_PATH("lordelio.io.output", null),
    UNDOCK_DELAY_AFTER_CLOSE("lordelio.undock.delayAfterClose", 5000L),
    UNDOCK_REQUEST_EXPIRATION("lordelio.undock.requestExpiration", 10000L),
    UNDOCK_CHECKER_INTERVAL_MILLIS("lordelio.undock.checkerInterval", 200L),
    CLOSE_TAB_CHECKER_INTERVAL_MILLIS("lordelio.closeTab.checkerInterval", 1000L),
    /**
     * Must stay an Integer, because WebScreenConfig casts this default to Integer and uses it as
     * its minimum screen width.
     */
    SCREEN_WIDTH("lordelio.screenWidth", 320),
    SCREEN_HEIGHT("lordelio.screenHeight", 240),
    DOCK_MODE("lordelio.dockMode", "ALL"),
    /**
     * Kept as text; Util.getUploadMaxSize parses it as a double.
     */
    UPLOAD_MAX_SIZE("lordelio.uploadMaxSize", "0"),
    LOG_LEVEL("lordelio.logLevel", "INFO"),
    INSTANCE_ID("lordelio.instanceId", null);

    private final String propertyKey;
    private final Object defaultValue;

    AppSettings(String propertyKey, Object defaultValue) {
        this.propertyKey = propertyKey;
        this.defaultValue = defaultValue;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
