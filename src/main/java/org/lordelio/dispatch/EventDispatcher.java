package org.lordelio.dispatch;

/**
 * Delivers browser input to the application. The browser-input side implements it.
 */
public interface EventDispatcher {

    void handleUploadStart(String transferId);

    void handleUploadEvent(String fileId, String transferId);

    /**
     * Drag-and-drop uploads report by dnd id rather than by transfer id.
     */
    void handleUploadDnDEvent(String fileId, String fileName, String dndId);
}
