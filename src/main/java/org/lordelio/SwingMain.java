/*
 * Starts the application's JVM under a heartbeat watcher and reacts to the session pool's system
 * messages. main registers one SessionPoolListener as both the watcher's launch listener and its
 * heartbeat listener, so commands and heartbeat timeouts reach the same object. Launch and
 * prelaunch decode a packed command and load its main class through the system class loader, and
 * the connection messages go to the connection service. Kill and a heartbeat timeout both go
 * through exit, whose atomic flag lets only the first caller report to the pool and stop the
 * process.
 */
package org.lordelio;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lordelio.settings.AppProp;
import org.lordelio.settings.AppSettings;
import org.lordelio.swingprocess.HeartbeatEvent;
import org.lordelio.swingprocess.HeartbeatListener;
import org.lordelio.swingprocess.HeartbeatWatcher;
import org.lordelio.swingprocess.SessionPoolIOEventOut;
import org.lordelio.toolkit.util.Services;
import org.lordelio.util.AppLogger;

/**
 * The start of the application's JVM. The session pool drives it over standard input and output:
 * it launches the application, connects it to the server and ends it.
 */
public class SwingMain {

    public static void main(String[] args) throws Exception {
        HeartbeatWatcher watcher = HeartbeatWatcher.getInstance();
        SessionPoolListener listener = new SessionPoolListener(watcher);
        watcher.setLaunchListener(listener);
        watcher.setHeartbeatListener(listener);
        // The watcher's scheduler thread keeps the process running.
    }

    private static class SessionPoolListener implements HeartbeatListener {

        private final HeartbeatWatcher watcher;
        /**
         * Shared by every exit path; compareAndSet on it lets only one caller send the exit
         * message and dispose the watcher.
         */
        private final AtomicBoolean exiting = new AtomicBoolean();

        SessionPoolListener(HeartbeatWatcher watcher) {
            this.watcher = watcher;
        }

        @Override
        public void systemMessageReceived(HeartbeatEvent event) {
            // Any exception from a handler, such as a failed class load or bad Base64 text, is
            // logged with the event type and swallowed, so later messages are still handled.
            try {
                switch (event.getSpEventIn()) {
                    case launch:
                        launch(unpack(event.getPackedCommand()));
                        break;
                    case prelaunch:
                        // The class is loaded and initialized (true runs its static initializers),
                        // but main is not called; only the first line is used and the arguments
                        // are ignored.
                        String[] command = unpack(event.getPackedCommand());
                        Class.forName(command[0], true, ClassLoader.getSystemClassLoader());
                        watcher.sendSessionPoolMessage(SessionPoolIOEventOut.prelaunched);
                        break;
                    case kill:
                        exit(0);
                        break;
                    case connect:
                        Services.getConnectionService().connect(event.getServerUrl());
                        break;
                    case steal:
                        Services.getConnectionService().steal(event.getServerUrl());
                        break;
                    case disconnect:
                        // Uses this instance's id from the app settings, not the event's server
                        // URL.
                        Services.getConnectionService().disconnectAll(AppProp.get(AppSettings.INSTANCE_ID));
                        break;
                    case recover:
                        Services.getConnectionService().initialize();
                        break;
                    // Event types not listed here are ignored.
                    default:
                        break;
                }
            } catch (Exception e) {
                AppLogger.error("Failed to handle session pool message [" + event.getSpEventIn() + "]!", e);
            }
        }

        @Override
        public void heartbeatTimedOut() {
            AppLogger.error("Session pool stopped answering, exiting.");
            exit(1);
        }

        private void launch(String[] command) throws Exception {
            // If the class has no public main taking String[], NoSuchMethodException reaches
            // systemMessageReceived and launched is never sent.
            Method main = Class.forName(command[0], true, ClassLoader.getSystemClassLoader()).getMethod("main", String[].class);
            // Example: the lines "a.Main", "-x", "y" give appArgs ["-x", "y"]; a command of a
            // single line gives an empty array.
            String[] appArgs = Arrays.copyOfRange(command, 1, command.length);
            // main runs on its own thread so this handler returns without waiting for the
            // application; the cast to Object passes appArgs as main's single parameter instead of
            // spreading it as varargs.
            new Thread(() -> {
                try {
                    main.invoke(null, (Object) appArgs);
                } catch (Exception e) {
                    AppLogger.error("Application [" + command[0] + "] failed!", e);
                }
            }, "Lordelio Application").start();
            // Sent as soon as the thread starts, so it does not mean the application's main has
            // finished or succeeded.
            watcher.sendSessionPoolMessage(SessionPoolIOEventOut.launched);
        }

        /**
         * The packed command is Base64 of UTF-8 text: the main class on the first line, one
         * argument a line after it.
         */
        private String[] unpack(String packedCommand) {
            // trim drops surrounding whitespace before decoding; the split accepts both LF and
            // CRLF, and split drops trailing empty lines.
            return new String(Base64.getDecoder().decode(packedCommand.trim()), StandardCharsets.UTF_8).split("\r?\n");
        }

        /**
         * Kill reaches both listener roles and a stale heartbeat is reported on every check, so
         * only the first call exits.
         */
        private void exit(int status) {
            if (!exiting.compareAndSet(false, true)) {
                return;
            }
            // The pool is told and the watcher disposed before System.exit, which does not return.
            watcher.sendSessionPoolMessage(SessionPoolIOEventOut.exit);
            watcher.dispose();
            System.exit(status);
        }
    }
}
