/*
 * Immutable value handed to a HeartbeatListener for one session-pool system message: the event
 * kind plus at most one payload string. The constructor is private, so the static factories decide
 * which payload is set, and the other stays null.
 */
package org.lordelio.swingprocess;

public class HeartbeatEvent {

    private SessionPoolIOEventIn spEventIn;
    private String serverUrl;
    private String packedCommand;

    public static HeartbeatEvent buildEvent(SessionPoolIOEventIn spEventIn) {
        return new HeartbeatEvent(spEventIn, null, null);
    }

    /**
     * Used for connect and steal, whose fourth token is a server URL; packedCommand stays null.
     */
    public static HeartbeatEvent buildServerEvent(SessionPoolIOEventIn spEventIn, String serverUrl) {
        return new HeartbeatEvent(spEventIn, serverUrl, null);
    }

    public static HeartbeatEvent buildLaunchEvent(SessionPoolIOEventIn spEventIn, String packedCommand) {
        return new HeartbeatEvent(spEventIn, null, packedCommand);
    }

    /**
     * Same shape as buildLaunchEvent; only the kind the caller passes tells them apart.
     */
    public static HeartbeatEvent buildPrelaunchEvent(SessionPoolIOEventIn spEventIn, String packedCommand) {
        return new HeartbeatEvent(spEventIn, null, packedCommand);
    }

    private HeartbeatEvent(SessionPoolIOEventIn spEventIn, String serverUrl, String packedCommand) {
        this.spEventIn = spEventIn;
        this.serverUrl = serverUrl;
        this.packedCommand = packedCommand;
    }

    public SessionPoolIOEventIn getSpEventIn() {
        return spEventIn;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getPackedCommand() {
        return packedCommand;
    }
}
