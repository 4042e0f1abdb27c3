/*
 * Watches a line-based control channel from the session pool and tells listeners about its
 * messages and about a lost heartbeat. One single-thread scheduler runs two fixed-delay tasks. The
 * first drains the input every 100 ms, splits it into lines, and turns "$$SYSTEM:" lines into ping
 * timestamps or listener calls on new threads. The second compares the last heartbeat with the
 * last check time and fires heartbeatTimedOut when the gap passes the configured limit. The
 * channel is standard in/out, or a pair of files when both IO paths are configured; in that case
 * the session pool's lock file also counts as a heartbeat.
 */
package org.lordelio.swingprocess;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.lordelio.Constants;
import org.lordelio.settings.AppProp;
import org.lordelio.settings.AppSettings;
import org.lordelio.util.AppLogger;
import org.lordelio.util.NamedThreadFactory;

public class HeartbeatWatcher {

    /**
     * Largest allowed gap in ms between the last heartbeat and the last check; a negative value
     * switches watching off at start.
     */
    private final static long LAST_HEARTBEAT_BEFORE_SHUTDOWN = AppProp.getLong(AppSettings.LAST_HEARTBEAT_BEFORE_SHUTDOWN);
    /**
     * Set by the first getInstance call; if the constructor throws, it stays null and the next
     * call tries again.
     */
    private static HeartbeatWatcher INSTANCE;

    /**
     * With one thread the reading task and the checking task never run concurrently, and the read
     * buffers are touched only by the reading task.
     */
    private ScheduledExecutorService heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.getInstance("Lordelio Heartbeat Watcher Scheduler"));

    private AtomicBoolean watchHeartbeat = new AtomicBoolean(true);
    /**
     * Time of the last ping, recover or lock-based sign of life; it starts at construction, so the
     * first checks pass.
     */
    private AtomicLong lastHeartbeat = new AtomicLong(System.currentTimeMillis());
    /**
     * Time of the last finished read pass or file-mode check. The gap is measured against this
     * rather than the clock, so a pause of the scheduler thread alone does not grow it.
     */
    private AtomicLong lastHeartbeatCheck = new AtomicLong(System.currentTimeMillis());

    /**
     * Holds the chars of a line not yet ended by a newline, one char per byte, and carries them
     * across read passes.
     */
    private StringBuilder hbStringBuffer = new StringBuilder();
    private byte[] hbBuffer = new byte[4096];

    /**
     * True when both IO paths are configured and file streams replace standard in/out.
     */
    private boolean resilientInstance;
    private InputStream systemIn;
    private OutputStream systemOut;
    private FileOutputStream systemOutLockStream;
    private FileLock systemOutLock;

    private volatile boolean disposed;

    private HeartbeatListener launchListener;
    private HeartbeatListener heartbeatListener;

    /**
     * Creating the instance starts both scheduler tasks and, in file mode, may block while
     * acquiring the output lock.
     */
    public static HeartbeatWatcher getInstance() throws Exception {
        if (INSTANCE == null) {
            INSTANCE = new HeartbeatWatcher();
        }
        return INSTANCE;
    }

    private HeartbeatWatcher() throws Exception {
        init();
    }

    private void init() throws Exception {
        // The streams must be set before the reading task is scheduled, because that task reads
        // systemIn from its first run.
        initSystemStreams();

        if (LAST_HEARTBEAT_BEFORE_SHUTDOWN < 0) {
            watchHeartbeat.set(false);
        }

        // Each throwable is caught and logged, because an exception escaping a periodic task would
        // cancel all its later runs.
        heartbeatScheduler.scheduleWithFixedDelay(() -> {
            try {
                processStream(systemIn, hbStringBuffer, hbBuffer);
            } catch (Throwable e) {
                AppLogger.error("Error reading from standard input!", e);
            }
        }, 100, 100, TimeUnit.MILLISECONDS);

        // Both values come from JVM system properties and default to 1000 ms.
        long heartbeatInitialDelay = Long.getLong("lordelio.heartbeat.initial.delay", 1000l);
        long heartbeatPeriod = Long.getLong("lordelio.heartbeat.period", 1000l);

        heartbeatScheduler.scheduleWithFixedDelay(() -> {
            try {
                // In file mode the lock probe may refresh lastHeartbeat first, then
                // lastHeartbeatCheck moves to now, so the gap below runs up to this moment.
                if (resilientInstance) {
                    checkResilientSessionPoolHeartbeat();
                    heartbeatFromSPChecked();
                }
                boolean hasHeartbeat = checkHeartbeat();

                if (isWatchingHeartbeat() && !hasHeartbeat && heartbeatListener != null) {
                    // Runs on a new thread so a slow handler cannot hold up the scheduler. It
                    // fires again on every period while the gap stays too large; with limit 5000
                    // and period 1000 it repeats each second until a heartbeat arrives.
                    runOnNewThread(() -> heartbeatListener.heartbeatTimedOut(), "Heartbeat-timeout-listener-call");
                }
            } catch (Throwable e) {
                AppLogger.error("Error checking session pool!", e);
            }
        }, heartbeatInitialDelay, heartbeatPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Marks that the scheduler thread completed a check and warns when the previous one was more
     * than 2 s ago; checks at 0 and 3500 ms log 3500ms.
     */
    private void heartbeatFromSPChecked() {
        long hbCheckDelay = System.currentTimeMillis() - lastHeartbeatCheck.get();

        if (hbCheckDelay > 2000) {
            AppLogger.warn("HeartbeatScheduler was unresponsive for " + hbCheckDelay + "ms.");
        }

        lastHeartbeatCheck.set(System.currentTimeMillis());
    }

    private void initSystemStreams() throws Exception {
        systemIn = System.in;
        systemOut = System.out;

        // File mode needs both paths; with only one set, the standard streams are kept.
        String systemInPath = AppProp.get(AppSettings.IO_INPUT_PATH);
        String systemOutPath = AppProp.get(AppSettings.IO_OUTPUT_PATH);
        if (systemInPath != null && systemOutPath != null) {
            resilientInstance = true;

            systemIn = new FileInputStream(systemInPath);

            systemOut = new FileOutputStream(systemOutPath);
            systemOutLockStream = new FileOutputStream(systemOutPath + ".lock");
            // lock() blocks until no other process holds the file, and the lock is kept until
            // dispose.
            systemOutLock = systemOutLockStream.getChannel().lock();
        }
    }

    /**
     * The disposed flag makes later calls return at once; the standard streams are never closed
     * here.
     */
    public synchronized void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;

        if (resilientInstance) {
            closeStreamQuietly(systemIn);

            closeStreamQuietly(systemOut);

            try {
                systemOutLock.release();
            } catch (Exception ignore) {
            }
            closeStreamQuietly(systemOutLockStream);
        }

        // shutdownNow interrupts a running task and drops all pending runs.
        heartbeatScheduler.shutdownNow();
        AppLogger.debug("Disposed heartbeat watcher.");
    }

    public void setHeartbeatListener(HeartbeatListener l) {
        this.heartbeatListener = l;
    }

    public void removeHeartbeatListener() {
        this.heartbeatListener = null;
    }

    public void setLaunchListener(HeartbeatListener l) {
        this.launchListener = l;
    }

    public void removeLaunchListener() {
        this.launchListener = null;
    }

    /**
     * Writes one CRLF-terminated line "$$SYSTEM: <name> <millis>", the same layout
     * handleSystemMessage parses; write errors are logged, not thrown.
     */
    public void sendSessionPoolMessage(SessionPoolIOEventOut msg) {
        String command = "$$SYSTEM: " + msg.name() + " " + System.currentTimeMillis();
        try {
            systemOut.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
            systemOut.flush();

            AppLogger.trace("Send system message [" + command + "].");
        } catch (Exception ex) {
            AppLogger.error("Failed to send message to session pool [" + command + "]", ex);
        }
    }

    public boolean isWatchingHeartbeat() {
        return watchHeartbeat.get();
    }

    public void setWatchingHeartbeat(boolean watch) {
        watchHeartbeat.set(watch);
    }

    public boolean checkHeartbeat() {
        // With limit 5000, a check at 12000 and a heartbeat at 6000 give a gap of 6000, which
        // returns false. A negative limit makes it false for any gap of zero or more.
        return (lastHeartbeatCheck.get() - lastHeartbeat.get()) <= LAST_HEARTBEAT_BEFORE_SHUTDOWN;
    }

    public boolean isSessionPoolInactive() {
        // Uses a fixed 2 s threshold, independent of the configured limit.
        return lastHeartbeatCheck.get() - lastHeartbeat.get() > 2000;
    }

    private void checkResilientSessionPoolHeartbeat() {
        String systemInPath = AppProp.get(AppSettings.IO_INPUT_PATH);
        // The session pool's lock file sits next to the input file; when it is missing,
        // lastHeartbeat is left alone and the gap keeps growing.
        File spOutLock = new File(systemInPath + ".lock");
        if (!spOutLock.exists()) {
            AppLogger.debug("checkResilientSessionPoolHeartbeat - SP out lock does not exist!");
            return;
        }

        // a lock held by the session pool means it is still alive
        try (FileOutputStream spOutLockFOS = new FileOutputStream(spOutLock)) {
            // tryLock returns null when another process holds the lock. If it succeeds, the lock
            // goes away when the stream closes at the end of the try.
            FileLock lock = spOutLockFOS.getChannel().tryLock();
            if (lock == null) {
                lastHeartbeat.set(System.currentTimeMillis());
            }
        } catch (Exception e) {
            AppLogger.debug("checkResilientSessionPoolHeartbeat - failed to acquire SP out lock!", e);
            // A failed probe counts as alive, so only a free lock file lets the heartbeat age.
            lastHeartbeat.set(System.currentTimeMillis());
        }
    }

    /**
     * Reads only what is available, so it never blocks, and stops after about 100 ms so the
     * checking task still gets the thread. A partial line stays in stringBuffer for the next pass.
     */
    private void processStream(InputStream in, StringBuilder stringBuffer, byte[] buffer) throws IOException {
        long start = System.currentTimeMillis();
        boolean timeout = false;
        while (in.available() > 0 && !timeout) {
            int available = in.available();
            int read = in.read(buffer, 0, available > buffer.length ? buffer.length : available);
            // One char a byte, so a UTF-8 character split across reads is joined again when its line
            // is decoded below.
            stringBuffer.append(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
            while (stringBuffer.indexOf("\n") >= 0) {
                int indexofNewLine = stringBuffer.indexOf("\n");
                // Strips an optional \r so both LF and CRLF endings work; "ab\r\ncd" yields "ab"
                // and leaves "cd" buffered.
                boolean isCR = indexofNewLine > 0 && stringBuffer.charAt(indexofNewLine - 1) == '\r';
                // Turns the ISO-8859-1 chars back into the exact bytes, then decodes those as
                // UTF-8.
                String spMsg = new String(stringBuffer.substring(0, isCR ? indexofNewLine - 1 : indexofNewLine).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                handleSystemMessage(spMsg);
                // Removes the line and its newline even when the message was ignored, so the loop
                // always moves forward.
                stringBuffer.delete(0, indexofNewLine + 1);
            }
            timeout = (System.currentTimeMillis() - start) > 100;
        }
        // Counts as a finished pass even when nothing was read.
        heartbeatFromSPChecked();
    }

    private void handleSystemMessage(String line) {
        if (!line.startsWith("$$SYSTEM:")) {
            return;
        }

        AppLogger.trace("Recevied system message [" + line + "].");

        // Splits into at most five parts: prefix, name, timestamp, argument and the rest.
        // "$$SYSTEM: launch 123 cmd more words" gives "cmd" as part 3 and "more words" as part 4,
        // so an argument ends at its first space.
        String[] sysMsgSplit = line.split(" ", 5);
        if (sysMsgSplit.length < 3) {
            return;
        }
        String systemMsg = sysMsgSplit[1].trim();
        Long timestamp;
        try {
            timestamp = Long.parseLong(sysMsgSplit[2].trim());
        } catch (NumberFormatException e) {
            // Dropped like a short line, so the reader removes it and goes on with the next one.
            return;
        }
        // Messages older than the threshold are dropped, except launch and prelaunch, which still
        // go on after the debug log.
        if (System.currentTimeMillis() - timestamp > Constants.APP_SYSTEM_MSG_THRESHOLD) {
            AppLogger.debug("System message [" + line + "] received with latency > " + Constants.APP_SYSTEM_MSG_THRESHOLD);
            boolean isLaunch = SessionPoolIOEventIn.launch.name().equalsIgnoreCase(systemMsg);
            boolean isPreLaunch = SessionPoolIOEventIn.prelaunch.name().equalsIgnoreCase(systemMsg);
            if (!isLaunch && !isPreLaunch) {
                return;
            }
        }

        // A ping only updates the timestamp on the reader thread; every other kind goes to a new
        // thread, so listeners cannot stall reading.
        if (SessionPoolIOEventIn.ping.name().equalsIgnoreCase(systemMsg)) {
            lastHeartbeat.set(System.currentTimeMillis());
        } else {
            runOnNewThread(() -> handleSystemMessageInternal(systemMsg, sysMsgSplit, line), "Handle-system-message-call");
        }
    }

    /**
     * Matches the name case-insensitively, and unknown names do nothing. Kinds that need an
     * argument read sysMsgSplit[3]; a missing one throws ArrayIndexOutOfBoundsException, which is
     * caught and logged like an empty one.
     */
    private void handleSystemMessageInternal(String systemMsg, String[] sysMsgSplit, String line) {
        // kill is the only kind sent to both listeners.
        if (SessionPoolIOEventIn.kill.name().equalsIgnoreCase(systemMsg)) {
            if (heartbeatListener != null) {
                heartbeatListener.systemMessageReceived(HeartbeatEvent.buildEvent(SessionPoolIOEventIn.kill));
            }
            if (launchListener != null) {
                launchListener.systemMessageReceived(HeartbeatEvent.buildEvent(SessionPoolIOEventIn.kill));
            }
        } else if (SessionPoolIOEventIn.recover.name().equalsIgnoreCase(systemMsg)) {
            AppLogger.info("Request to recover instance.");
            // recover also resets the heartbeat, so the gap starts from zero again.
            lastHeartbeat.set(System.currentTimeMillis());
            if (heartbeatListener != null) {
                heartbeatListener.systemMessageReceived(HeartbeatEvent.buildEvent(SessionPoolIOEventIn.recover));
            }
        } else if (SessionPoolIOEventIn.connect.name().equalsIgnoreCase(systemMsg)) {
            try {
                String serverUrl = sysMsgSplit[3];
                if (serverUrl == null || serverUrl.trim().length() == 0) {
                    throw new IllegalArgumentException("Empty connect URL received!");
                }
                if (heartbeatListener != null) {
                    heartbeatListener.systemMessageReceived(HeartbeatEvent.buildServerEvent(SessionPoolIOEventIn.connect, serverUrl.trim()));
                }
            } catch (Exception e) {
                AppLogger.error("Could not parse connect command [" + line + "]!", e);
            }
        } else if (SessionPoolIOEventIn.steal.name().equalsIgnoreCase(systemMsg)) {
            try {
                String serverUrl = sysMsgSplit[3];
                if (serverUrl == null || serverUrl.trim().length() == 0) {
                    throw new IllegalArgumentException("Empty steal URL received!");
                }
                if (heartbeatListener != null) {
                    heartbeatListener.systemMessageReceived(HeartbeatEvent.buildServerEvent(SessionPoolIOEventIn.steal, serverUrl.trim()));
                }
            } catch (Exception e) {
                AppLogger.error("Could not parse steal command [" + line + "]!", e);
            }
        } else if (SessionPoolIOEventIn.disconnect.name().equalsIgnoreCase(systemMsg)) {
            if (heartbeatListener != null) {
                heartbeatListener.systemMessageReceived(HeartbeatEvent.buildEvent(SessionPoolIOEventIn.disconnect));
            }
        } else if (SessionPoolIOEventIn.launch.name().equalsIgnoreCase(systemMsg)) {
            try {
                String packedCommand = sysMsgSplit[3];
                if (packedCommand == null || packedCommand.trim().length() == 0) {
                    throw new IllegalArgumentException("Empty packed command received!");
                }
                if (launchListener != null) {
                    // Unlike the URL cases, the packed command is passed on untrimmed.
                    launchListener.systemMessageReceived(HeartbeatEvent.buildLaunchEvent(SessionPoolIOEventIn.launch, packedCommand));
                }
            } catch (Exception e) {
                AppLogger.error("Could not parse launch command [" + line + "]!", e);
            }
        } else if (SessionPoolIOEventIn.prelaunch.name().equalsIgnoreCase(systemMsg)) {
            try {
                String packedCommand = sysMsgSplit[3];
                if (packedCommand == null || packedCommand.trim().length() == 0) {
                    throw new IllegalArgumentException("Empty packed command received!");
                }
                if (launchListener != null) {
                    launchListener.systemMessageReceived(HeartbeatEvent.buildPrelaunchEvent(SessionPoolIOEventIn.prelaunch, packedCommand));
                }
            } catch (Exception e) {
                AppLogger.error("Could not parse pre-launch command [" + line + "]!", e);
            }
        }
    }

    /**
     * Accepts null and logs close failures at debug level instead of throwing.
     */
    private void closeStreamQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignore) {
                AppLogger.debug("Failed to close stream!", ignore);
            }
        }
    }

    /**
     * Starts a new, unpooled thread with the given name; any throwable is logged instead of
     * reaching the default handler.
     */
    private void runOnNewThread(Runnable runnable, String name) {
        (new Thread(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                AppLogger.error("Unhandled exception in thread [" + name + "]!", t);
            }
        }, name)).start();
    }

}
