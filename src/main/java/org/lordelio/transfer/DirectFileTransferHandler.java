/*
 * Moves files in chunks between this process and a browser tab through frame messages, in both
 * directions. A download reads a stored stream and sends one chunk each time the tab acknowledges
 * the previous one, then sends a finish event at end of stream. An upload writes incoming parts to
 * a temp file, then on finish verifies it, stores it in the data store under a hashed file id and
 * notifies the event dispatcher. Public entry points hand their work to a thread pool, so
 * transfers in progress are kept in two concurrent maps keyed by transfer id. A scheduled checker
 * removes and closes any transfer whose last activity is older than the expiration.
 */
package org.lordelio.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.lordelio.Constants;
import org.lordelio.model.app.out.AppToServerFrameMsgOut;
import org.lordelio.model.appframe.out.AppFrameMsgOut;
import org.lordelio.model.appframe.out.DirectDownloadEventMsgOut;
import org.lordelio.model.appframe.out.DirectUploadEventMsgOut;
import org.lordelio.toolkit.util.Services;
import org.lordelio.toolkit.util.Util;
import org.lordelio.util.AppLogger;
import org.lordelio.util.FileUtils;
import org.lordelio.util.NamedThreadFactory;

public class DirectFileTransferHandler {

    /**
     * Both limits come from system properties with defaults; the expiration is compared with
     * System.currentTimeMillis differences, so it is in milliseconds, and the default chunk of
     * 131072 bytes is 128 KiB.
     */
    private static final long TRANSFER_EXPIRATION = Long.getLong("webclient.directTransfer.unfinished.expiration", Constants.DIRECT_TRANSFER_UNFINISHED_TRANSFER_EXPIRATION_DEFAULT);
    private static final int DOWNLOAD_CHUNK_SIZE = Integer.getInteger("webclient.directTransfer.download.chunkSize", 131072);

    /**
     * Created on the first getInstance call, whose constructor also starts the checker thread.
     */
    private static DirectFileTransferHandler INSTANCE;

    /**
     * Upload limit in bytes; zero or less turns off both the start check and the per-part check.
     */
    private final long uploadMaxSize;
    /**
     * Keyed by transfer id; an entry is added at upload start and removed on finish, cancel, size
     * overflow or expiry, and whoever removes it closes its stream.
     */
    private Map<String, UploadPartial> uploadPartialMap = new ConcurrentHashMap<String, UploadPartial>();
    private Map<String, DownloadPartial> downloadPartialMap = new ConcurrentHashMap<String, DownloadPartial>();
    private ScheduledExecutorService unfinishedTransferChecker;
    /**
     * Every public transfer call runs its work here, so callers return at once and several
     * transfers can proceed side by side.
     */
    private ExecutorService transferScheduler = Executors.newCachedThreadPool(NamedThreadFactory.getInstance("Direct Transfer Handler", true));


    private DirectFileTransferHandler() {
        double max = Util.getUploadMaxSize();
        // The configured value is treated as megabytes, e.g. 2.5 gives 2.5 * 1024 * 1024 = 2621440
        // bytes.
        uploadMaxSize = (long) (max * 1024 * 1024);

        // Each map is scanned in its own try block, so a failure while checking uploads still lets
        // the download check run.
        Runnable unfinishedCheckerTask = () -> {
            try {
                Iterator<Map.Entry<String, UploadPartial>> it = uploadPartialMap.entrySet().iterator();
                long now = System.currentTimeMillis();
                while (it.hasNext()) {
                    Map.Entry<String, UploadPartial> entry = it.next();
                    UploadPartial uploadPartial = entry.getValue();
                    String transferId = entry.getKey();
                    if (entry.getValue() != null) {
                        // A transfer idle for longer than TRANSFER_EXPIRATION, measured from its
                        // creation or its last part, is cancelled.
                        if (now - uploadPartial.lastTimestamp > TRANSFER_EXPIRATION) {
                            AppLogger.warn("Cancelling expired upload [" + transferId + "] of file [" + uploadPartial.fileName + "], last timestamp [" + uploadPartial.lastTimestamp + "]");
                            // Removing through the iterator first means any later part or ack for
                            // this id no longer finds it and reports "not found" instead of
                            // touching a closed stream.
                            it.remove();
                            cancelUploadInternal(transferId, uploadPartial);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.error("Failed to check unfinished transfers!", e);
            }

            try {
                Iterator<Map.Entry<String, DownloadPartial>> it = downloadPartialMap.entrySet().iterator();
                long now = System.currentTimeMillis();
                while (it.hasNext()) {
                    Map.Entry<String, DownloadPartial> entry = it.next();
                    DownloadPartial downloadPartial = entry.getValue();
                    String transferId = entry.getKey();
                    if (entry.getValue() != null) {
                        if (now - downloadPartial.lastTimestamp > TRANSFER_EXPIRATION) {
                            AppLogger.debug("Removing expired download [" + transferId + "] of file [" + downloadPartial.fileName + "], last timestamp [" + downloadPartial.lastTimestamp + "]");
                            it.remove();
                            cancelDownloadInternal(transferId, downloadPartial);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.error("Failed to check unfinished transfers!", e);
            }
        };

        long unfinishedTransferCheckerInterval = Long.getLong("webclient.directTransfer.unfinishedChecker.interval", Constants.DIRECT_TRANSFER_UNFINISHED_TRANSFER_CHECKER_INTERVAL_MILLIS_DEFAULT);
        // The first run happens one interval after construction, and each later run starts one
        // interval after the previous one ends.
        getUnfinishedTransferChecker().scheduleWithFixedDelay(unfinishedCheckerTask, unfinishedTransferCheckerInterval, unfinishedTransferCheckerInterval, TimeUnit.MILLISECONDS);
    }

    public static DirectFileTransferHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DirectFileTransferHandler();
        }
        return INSTANCE;
    }

    // download

    public void handleDownloadAck(String transferId, String tabId) {
        // Each ack from the tab triggers exactly one more chunk, so the tab paces the download one
        // chunk at a time.
        sendDownloadPart(transferId, tabId);
    }

    /**
     * Closes and forgets the download; nothing is sent back to the tab, and an unknown id is only
     * logged.
     */
    public void handleDownloadErr(String transferId, String error) {
        AppLogger.error("Error downloading file [" + transferId + "]: " + error);
        if (!downloadPartialMap.containsKey(transferId)) {
            AppLogger.error("Download with id [" + transferId + "] not found!");
            return;
        }
        DownloadPartial downloadPartial = downloadPartialMap.remove(transferId);
        cancelDownloadInternal(transferId, downloadPartial);
    }

    public void startDownload(String fileId, DirectDownloadEventMsgOut.DirectDownloadType downloadType) {
        // Same as the three-argument form with no editor URL.
        startDownload(fileId, downloadType, null);
    }

    public void startDownload(String fileId, DirectDownloadEventMsgOut.DirectDownloadType downloadType, String editorUrl) {
        // The transfer id is generated on the worker thread, so callers do not get it back.
        transferScheduler.submit(() -> {
            sendDownloadStartInternal(fileId, downloadType, editorUrl);
        });
    }

    private void sendDownloadStartInternal(String fileId, DirectDownloadEventMsgOut.DirectDownloadType downloadType, String editorUrl) {
        // Random id that the tab echoes in its acks and errors for this download.
        String transferId = UUID.randomUUID().toString();
        String fileName = "";
        Long fileSize = null;

        try {
            // The file id is split on "~": the first segment holds the encoded file name and the
            // third the encoded size, so the size stays null when there are fewer than three
            // segments. A decode or number-parse failure is only logged and no message reaches the
            // tab.
            String[] fileData = fileId.split("~");
            if (fileData != null) {
                if (fileData.length > 0) {
                    fileName = FileUtils.decodeHashedFileData(fileData[0]);
                }
                if (fileData.length > 2) {
                    fileSize = Long.parseLong(FileUtils.decodeHashedFileData(fileData[2]));
                }
            }
        } catch (Exception e) {
            AppLogger.error("Error while downloading file id [" + fileId + "], name [" + fileName + "]!", new IllegalStateException("Failed to decode file data [" + fileId + "]!", e));
            return;
        }

        // The start message goes to the active tab, and that tab then drives the rest of the
        // download with its acks.
        String activeTabId = Util.getActiveTabId();
        if (activeTabId == null) {
            AppLogger.warn("No active window to send download start message to! Ignoring.");
            return;
        }

        try {
            // Waits up to the configured timeout for the stored data, 300000 ms (five minutes) by
            // default.
            InputStream is = Services.getDataStoreService().readData("transfer", fileId, Long.getLong("webclient.fileServletWaitTimeout", 300000L));
            DownloadPartial downloadPartial = new DownloadPartial(is, fileName);
            // Registered before the start message is sent, so the tab's first ack finds the entry.
            downloadPartialMap.put(transferId, downloadPartial);
            // Guessed from the file name's extension; it is null when the extension is not known.
            String mimeType = URLConnection.guessContentTypeFromName(fileName);

            AppLogger.info("File " + fileName + " download (size:" + fileSize + ") started [" + transferId + "].");

            AppFrameMsgOut frame = new AppFrameMsgOut();
            frame.setDirectDownload(new DirectDownloadEventMsgOut(DirectDownloadEventMsgOut.DirectDownloadEventOut.start, transferId, downloadType, fileName, fileSize, mimeType));
            frame.getDirectDownload().setEditorUrl(editorUrl);
            Services.getConnectionService().sendMsg(new AppToServerFrameMsgOut(), frame, activeTabId);
        } catch (Exception e) {
            AppLogger.error("Error while downloading file id [" + fileId + "], name [" + fileName + "]!", e);
            sendDownloadError(transferId, e.getMessage(), activeTabId);
        }
    }

    private void sendDownloadPart(String transferId, String tabId) {
        transferScheduler.submit(() -> {
            sendDownloadPartInternal(transferId, tabId);
        });
    }

    /**
     * Sends at most one chunk per call; the next call comes only with the next ack.
     */
    private void sendDownloadPartInternal(String transferId, String tabId) {
        if (!downloadPartialMap.containsKey(transferId)) {
            AppLogger.error("Download with id [" + transferId + "] not found!");
            return;
        }

        DownloadPartial downloadPartial = downloadPartialMap.get(transferId);

        try {
            // Refreshing the timestamp on each ack keeps the checker from expiring a download that
            // is still moving.
            downloadPartial.lastTimestamp = System.currentTimeMillis();
            byte[] buffer = new byte[DOWNLOAD_CHUNK_SIZE];
            // A read can return fewer bytes than the buffer holds even before the end, so each
            // chunk is sized by read, not by the buffer.
            int read = downloadPartial.is.read(buffer);

            AppFrameMsgOut frame = new AppFrameMsgOut();
            if (read != -1) {
                byte[] part = buffer;
                // E.g. with a 131072-byte buffer and 5000 bytes read, a 5000-byte copy is sent; a
                // full read sends the buffer itself.
                if (read < DOWNLOAD_CHUNK_SIZE) { // cutoff the rest of the empty bytes from the last part array
                    part = Arrays.copyOf(buffer, read);
                }
                frame.setDirectDownload(new DirectDownloadEventMsgOut(DirectDownloadEventMsgOut.DirectDownloadEventOut.part, transferId, part));
                Services.getConnectionService().sendMsg(new AppToServerFrameMsgOut(), frame, tabId);
            } else {
                // On end of stream (-1) the finish event is sent and the stream closed; the map
                // entry stays until the checker expires it.
                frame.setDirectDownload(new DirectDownloadEventMsgOut(DirectDownloadEventMsgOut.DirectDownloadEventOut.finish, transferId));
                Services.getConnectionService().sendMsg(new AppToServerFrameMsgOut(), frame, tabId);
                downloadPartial.is.close();
            }
        } catch (Exception e) {
            AppLogger.error("Error while handling download part [" + transferId + "]!", e);
            // Removed before closing, so any further ack for this id logs "not found" instead of
            // reading a closed stream.
            downloadPartialMap.remove(transferId);
            cancelDownloadInternal(transferId, downloadPartial);
            sendDownloadError(transferId, e.getMessage(), tabId);
        }
    }

    /**
     * Only closes the stream; callers remove the map entry and tell the tab themselves where
     * needed.
     */
    private void cancelDownloadInternal(String transferId, DownloadPartial downloadPartial) {
        try {
            downloadPartial.is.close();
        } catch (Exception e) {
            AppLogger.error("Could not cancel download [" + transferId + "] of file [" + downloadPartial.fileName + "]", e);
        }
    }

    private void sendDownloadError(String transferId, String error, String tabId) {
        AppFrameMsgOut frame = new AppFrameMsgOut();
        frame.setDirectDownload(new DirectDownloadEventMsgOut(DirectDownloadEventMsgOut.DirectDownloadEventOut.err, transferId, error));
        Services.getConnectionService().sendMsg(new AppToServerFrameMsgOut(), frame, tabId);
    }


    // upload

    public void handleUploadStart(String transferId, String fileName, long size, String tabId, String dndId, String uid) {
        // Runs on the pool; the outcome reaches the tab as an ack or an err event.
        transferScheduler.submit(() -> {
            handleUploadStartInternal(transferId, fileName, size, tabId, dndId, uid);
        });
    }

    private void handleUploadStartInternal(String transferId, String fileName, long size, String tabId, String dndId, String uid) {
        try {
            // Checks the size declared at start; each part checks the bytes written so far.
            if (uploadMaxSize > 0 && size > uploadMaxSize) {
                // Thrown so the catch below logs it and sends the err event to the tab.
                throw new IllegalStateException("File too large [" + size + "]! Max size is " + uploadMaxSize + ". Cancelling upload [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".");
            }
            // The property is used as a URI prefix, so it must end with a separator for the file
            // to land inside it, e.g. "file:/tmp/up/" + "abc" + ".tmp" gives file:/tmp/up/abc.tmp.
            String tempDir = System.getProperty("webclient.tempDirPath");
            File tempFile = new File(URI.create(tempDir + transferId + ".tmp"));
            File tempBaseDir = new File(URI.create(tempDir)).getCanonicalFile();
            File canonicalTempFile = tempFile.getCanonicalFile();
            // Comparing canonical paths rejects a transfer id that resolves outside the temp
            // directory, for example through "..", or to the directory itself.
            if (!canonicalTempFile.toPath().startsWith(tempBaseDir.toPath()) || canonicalTempFile.equals(tempBaseDir)) {
                throw new IllegalStateException("Invalid upload id [" + transferId + "]!");
            }
            // A leftover file with the same id is removed; otherwise the parent directory is
            // created when missing.
            if (tempFile.exists()) {
                tempFile.delete();
            } else if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            FileOutputStream os = new FileOutputStream(tempFile);
            UploadPartial uploadPartial = new UploadPartial(tempFile, os, fileName, size, dndId);
            uploadPartialMap.put(transferId, uploadPartial);
            // Only a plain upload is announced to the dispatcher at start; a drag-and-drop upload
            // is reported only at finish.
            if (dndId == null) {
                Util.getWebToolkit().getEventDispatcher().handleUploadStart(transferId);
            }
            AppLogger.info("File " + uploadPartial.fileName + " upload (size:" + uploadPartial.size + ") started [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".");
            // This ack tells the tab to send the first part.
            sendUploadAck(transferId, tabId, dndId);
        } catch (Exception e) {
            AppLogger.error("Error while handling upload start [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + "!", e);
            sendUploadErr(transferId, tabId, "Failed to upload file [" + (fileName != null ? fileName : "") + "]: " + e.getMessage(), dndId);
        }
    }

    public void handleUploadPart(String transferId, byte[] data, String tabId, String dndId) {
        transferScheduler.submit(() -> {
            handleUploadPartInternal(transferId, data, tabId, dndId);
        });
    }

    /**
     * Appends one part to the temp file and acks it, which asks the tab for the next part.
     */
    private void handleUploadPartInternal(String transferId, byte[] data, String tabId, String dndId) {
        String fileName = null;
        try {
            if (!uploadPartialMap.containsKey(transferId)) {
                throw new IllegalStateException("Upload with id [" + transferId + "] not found!");
            }
            UploadPartial uploadPartial = uploadPartialMap.get(transferId);
            uploadPartial.lastTimestamp = System.currentTimeMillis();
            fileName = uploadPartial.fileName;

            // FileOutputStream writes straight to the file, so its length is the bytes written so
            // far; e.g. limit 1048576, 1000000 on disk and a 60000-byte part gives 1060000, which
            // cancels the upload.
            long written = uploadPartial.tmpFile.length() + data.length;
            if (uploadMaxSize > 0 && written > uploadMaxSize) {
                // The entry is removed and the temp file deleted before throwing, so the err event
                // sent below ends the transfer.
                uploadPartialMap.remove(transferId);
                cancelUploadInternal(transferId, uploadPartial);
                throw new IllegalStateException("File too large [" + written + "]! Max size is " + uploadMaxSize + ". Cancelling upload [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".");
            }

            FileOutputStream os = uploadPartial.os;
            os.write(data);
            sendUploadAck(transferId, tabId, dndId);
        } catch (Exception e) {
            AppLogger.error("Error while handling upload part [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + "!", e);
            sendUploadErr(transferId, tabId, "Failed to upload file [" + (fileName != null ? fileName : "") + "]: " + e.getMessage(), dndId);
        }
    }

    public void handleUploadFinish(String transferId, String tabId, String dndId) {
        transferScheduler.submit(() -> {
            handleUploadFinishInternal(transferId, tabId, dndId);
        });
    }

    private void handleUploadFinishInternal(String transferId, String tabId, String dndId) {
        String fileName = null;
        try {
            if (!uploadPartialMap.containsKey(transferId)) {
                throw new IllegalStateException("Upload with id [" + transferId + "] not found!");
            }
            // Removed up front, so a repeated finish or a late part for this id reports "not
            // found".
            UploadPartial uploadPartial = uploadPartialMap.remove(transferId);
            uploadPartial.os.flush();
            uploadPartial.os.close();
            fileName = uploadPartial.fileName;
            // The declared size is replaced by the bytes actually on disk.
            uploadPartial.size = uploadPartial.tmpFile.length();
            // The file id is built from the name and the size written.
            String fileId = FileUtils.createHashedFileId(uploadPartial.fileName, uploadPartial.size + "", "null", true);

            try {
                // On failure the temp file is deleted and the error is rethrown as
                // VerifyFileUploadException so its message reaches the tab unchanged.
                Services.getDataStoreService().verifyFileUpload(uploadPartial.tmpFile, uploadPartial.fileName);
            } catch (Exception e) {
                AppLogger.error("Failed to verify uploaded file [" + (uploadPartial.tmpFile == null ? "null" : uploadPartial.tmpFile.getAbsolutePath()) + "] to data store! Upload [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".", e);
                try {
                    uploadPartial.tmpFile.delete();
                } catch (Exception e1) {
                    AppLogger.warn("Failed to delete temp file [" + transferId + "] for uploaded file [" + uploadPartial.fileName + "], upload [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".", e1);
                }
                throw new VerifyFileUploadException(e.getMessage(), e);
            }
            // The temp file is deleted in the finally block whether storing succeeds or fails.
            try (InputStream is = new FileInputStream(uploadPartial.tmpFile);) {
                Services.getDataStoreService().storeData("transfer", fileId, is, true);
            } catch (Exception e) {
                AppLogger.error("Failed to store uploaded file [" + (uploadPartial.tmpFile == null ? "null" : uploadPartial.tmpFile.getAbsolutePath()) + "] to data store! Upload [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".", e);
                throw e;
            } finally {
                try {
                    uploadPartial.tmpFile.delete();
                } catch (Exception e) {
                    AppLogger.warn("Failed to delete temp file [" + transferId + "] for uploaded file [" + uploadPartial.fileName + "], upload [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".", e);
                }
            }
            AppLogger.info("File " + uploadPartial.fileName + " uploaded (size:" + uploadPartial.size + "), upload [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".");
            // The dispatcher gets the file id under which the data was just stored; a
            // drag-and-drop upload also passes the file name and its dnd id.
            if (dndId == null) {
                Util.getWebToolkit().getEventDispatcher().handleUploadEvent(fileId, transferId);
            } else {
                Util.getWebToolkit().getEventDispatcher().handleUploadDnDEvent(fileId, uploadPartial.fileName, dndId);
            }
            // This last ack tells the tab the upload is complete.
            sendUploadAck(transferId, tabId, dndId);
        } catch (VerifyFileUploadException e) {
            // Used only when the verification message is null.
            String msg = "Failed to upload file [" + (fileName != null ? fileName : "") + "]: " + e.getMessage();
            if (e.getMessage() != null) { // prefer the verification message as it is
                msg = e.getMessage();
            }
            sendUploadErr(transferId, tabId, msg, dndId);
        } catch (Exception e) {
            AppLogger.error("Error while handling upload finish [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + "!", e);
            sendUploadErr(transferId, tabId, "Failed to upload file [" + (fileName != null ? fileName : "") + "]: " + e.getMessage(), dndId);
        }
    }

    public void handleUploadCancel(String transferId, String tabId, String dndId) {
        transferScheduler.submit(() -> {
            handleUploadCancelInternal(transferId, tabId, dndId);
        });
    }

    /**
     * A successful cancel sends nothing back; only an unknown id produces an err event.
     */
    private void handleUploadCancelInternal(String transferId, String tabId, String dndId) {
        try {
            if (!uploadPartialMap.containsKey(transferId)) {
                throw new IllegalStateException("Upload with id [" + transferId + "] not found!");
            }
            UploadPartial uploadPartial = uploadPartialMap.remove(transferId);
            cancelUploadInternal(transferId, uploadPartial);

            AppLogger.info("File " + uploadPartial.fileName + " cancelled, upload [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + ".");
        } catch (Exception e) {
            AppLogger.error("Error while handling upload cancel [" + transferId + "]" + (dndId != null ? ", dnd [" + dndId + "]" : "") + "!", e);
            sendUploadErr(transferId, tabId, e.getMessage(), dndId);
        }
    }

    /**
     * Shared by user cancel, size overflow and expiry; each caller removes the map entry before
     * calling.
     */
    private void cancelUploadInternal(String transferId, UploadPartial uploadPartial) {
        try {
            uploadPartial.os.flush();
            uploadPartial.os.close();
            uploadPartial.tmpFile.delete();
        } catch (Exception e) {
            AppLogger.error("Could not cancel upload [" + transferId + "] of file [" + uploadPartial.fileName + "]" + (uploadPartial.dndId != null ? ", dnd [" + uploadPartial.dndId + "]" : ""), e);
        }
    }

    private void sendUploadAck(String transferId, String tabId, String dndId) {
        AppFrameMsgOut frame = new AppFrameMsgOut();
        frame.setDirectUpload(new DirectUploadEventMsgOut(DirectUploadEventMsgOut.DirectUploadEventOut.ack, transferId, dndId));
        Services.getConnectionService().sendMsg(new AppToServerFrameMsgOut(), frame, tabId);

    }

    /**
     * Public, so code outside this class can also report an upload error to a tab.
     */
    public void sendUploadErr(String transferId, String tabId, String error, String dndId) {
        AppFrameMsgOut frame = new AppFrameMsgOut();
        frame.setDirectUpload(new DirectUploadEventMsgOut(DirectUploadEventMsgOut.DirectUploadEventOut.err, transferId, dndId, error));
        Services.getConnectionService().sendMsg(new AppToServerFrameMsgOut(), frame, tabId);
    }

    /**
     * State of one upload; lastTimestamp is set at creation and refreshed by each part for the
     * expiry check.
     */
    private class UploadPartial {
        private File tmpFile;
        private FileOutputStream os;
        private String fileName;
        /**
         * Holds the size declared at start until finish replaces it with the written length.
         */
        private long size;
        private long lastTimestamp;
        private String dndId;

        public UploadPartial(File tmpFile, FileOutputStream os, String fileName, long size, String dndId) {
            this.tmpFile = tmpFile;
            this.os = os;
            this.fileName = fileName;
            this.size = size;
            this.lastTimestamp = System.currentTimeMillis();
            this.dndId = dndId;
        }
    }

    /**
     * State of one download; lastTimestamp is refreshed on each ack for the expiry check.
     */
    private class DownloadPartial {
        private InputStream is;
        private String fileName;
        private long lastTimestamp;

        public DownloadPartial(InputStream is, String fileName) {
            this.is = is;
            this.fileName = fileName;
            this.lastTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * A single-thread scheduler created on first use; the constructor is its only caller.
     */
    private ScheduledExecutorService getUnfinishedTransferChecker() {
        if (unfinishedTransferChecker == null) {
            unfinishedTransferChecker = Executors.newScheduledThreadPool(1, NamedThreadFactory.getInstance("Lordelio Unfinished Direct Transfer Checker", true));
        }
        return unfinishedTransferChecker;
    }


    /**
     * Marks a verification failure so the finish handler can send its message to the tab without a
     * prefix.
     */
    private class VerifyFileUploadException extends Exception {

        private static final long serialVersionUID = -3561668598344029410L;

        public VerifyFileUploadException(String message, Throwable cause) {
            super(message, cause);
        }

    }
}
