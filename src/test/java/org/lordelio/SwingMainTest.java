/*
 * Runs org.lordelio.SwingMain in a child JVM and drives it through "$$SYSTEM:" lines written to
 * its standard input. A reader thread collects everything the child prints so the tests can wait
 * for expected lines. The tests check four things: a launch message starts a given main class, and
 * kill ends the child with status 0; stale, URL-less or badly timed messages are ignored and
 * missed heartbeats end it with status 1; and in file mode the child reads its input file while a
 * lock on that file is held.
 */
package org.lordelio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.*;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;

import java.io.*;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwingMainTest {

    /**
     * The child is told to run this class. It writes to the file named by its first argument, so
     * the file existing proves the launch happened.
     */
    public static class Mark {
        public static void main(String[] args) throws IOException {
            Files.writeString(new File(args[0]).toPath(), "ran");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The reader thread appends to this while the test thread calls indexOf, hence the
     * synchronized StringBuffer.
     */
    private final StringBuffer out = new StringBuffer();
    private Process child;

    @After
    public void end() {
        // Kills a child left running by a failed test so it does not outlive the test.
        if (child != null && child.isAlive()) {
            child.destroyForcibly();
        }
    }

    /**
     * Builds the command from the same JDK: each prop becomes a -D option, sun.java2d, sun.awt and
     * sun.font are exported to the unnamed module, and the classpath is the main and test class
     * folders.
     */
    private void start(String... props) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        for (String p : props) {
            cmd.add("-D" + p);
        }
        for (String p : new String[] { "java2d", "awt", "font" }) {
            cmd.addAll(List.of("--add-exports", "java.desktop/sun." + p + "=ALL-UNNAMED"));
        }
        cmd.addAll(List.of("-cp", "target/classes" + File.pathSeparator + "target/test-classes", "org.lordelio.SwingMain"));
        // Stderr is merged into stdout so that stack traces also land in out.
        child = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream(), UTF_8));
        // Drains the child's output on its own thread, so the child never blocks on a full pipe.
        new Thread(() -> r.lines().forEach(l -> out.append(l).append('\n'))).start();
    }

    private void send(String... lines) throws IOException {
        child.getOutputStream().write(String.join("", lines).getBytes(UTF_8));
        child.getOutputStream().flush();
    }

    /**
     * Produces "$$SYSTEM: name time[ arg]eol", where time is now minus age in milliseconds. For
     * example, age 20000 stamps the message 20 seconds in the past.
     */
    private static String line(String name, long age, String arg, String eol) {
        return "$$SYSTEM: " + name + " " + (System.currentTimeMillis() - age) + (arg == null ? "" : " " + arg) + eol;
    }

    /**
     * The launch argument is the Base64 of "class name\nmark file path\n".
     */
    private static String launch(long age, File mark, String eol) {
        String cmd = Mark.class.getName() + "\n" + mark + "\n";
        return line("launch", age, Base64.getEncoder().encodeToString(cmd.getBytes(UTF_8)), eol);
    }

    /**
     * Polls every 20 ms and fails with "no <what>" once 10 seconds have passed.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void awaitOut(String text) throws InterruptedException {
        await(text, () -> out.indexOf(text) >= 0);
    }

    /**
     * Fails if the child is still alive after 10 seconds, then checks its exit status.
     */
    private void awaitExit(int status) throws InterruptedException {
        assertTrue("child still running", child.waitFor(10, SECONDS));
        assertEquals(status, child.exitValue());
    }

    @Test
    public void launchesTheApplicationAndEndsOnKill() throws Exception {
        File mark = new File(tmp.getRoot(), "launched");
        start();
        send(launch(0, mark, "\n"));
        awaitOut("$$SYSTEM: launched ");
        await("mark", mark::exists);
        // After kill, the test expects exit status 0 and a final "$$SYSTEM: exit" line.
        send(line("kill", 0, null, "\n"));
        awaitExit(0);
        awaitOut("$$SYSTEM: exit ");
    }

    @Test
    public void dropsOldUrlLessAndBadTimeMessagesReadsCrlfAndEndsWithoutPings() throws Exception {
        File mark = new File(tmp.getRoot(), "old-launch");
        // Heartbeat timeout 2000 ms, first check after 100 ms, then every 100 ms.
        start("lordelio.heartbeat.timeout=2000", "lordelio.heartbeat.initial.delay=100", "lordelio.heartbeat.period=100");
        // In order, this sends: a ping whose time "x" is not a number, a fresh ping, a connect
        // stamped 20 s ago, a connect with no URL, a connect whose URL is a blank, and a launch
        // stamped 20 s ago. The test still expects the launch to run.
        send("$$SYSTEM: ping x\r\n", line("ping", 0, null, "\r\n"), line("connect", 20000, "ws://old", "\r\n"), line("connect", 0, null, "\r\n"),
                line("connect", 0, " ", "\r\n"), launch(20000, mark, "\r\n"));
        awaitOut("$$SYSTEM: launched ");
        await("mark", mark::exists);
        send(line("ping", 0, null, "\r\n"), line("connect", 0, "ws://new", "\r\n"));
        awaitOut("connection: connect ws://new");
        assertEquals(out.indexOf("connection: connect"), out.indexOf("connection: connect ws://new"));
        // No ping follows, so after the 2000 ms timeout the child is expected to stop with status
        // 1.
        awaitExit(1);
        awaitOut("$$SYSTEM: exit ");
    }

    @Test
    public void resilientModeLivesOnTheInputLockAndReadsTheInputFile() throws Exception {
        File in = tmp.newFile("in"), outFile = new File(tmp.getRoot(), "out");
        // The test holds an exclusive lock on "<input>.lock" for the whole block and releases it
        // only after the child has exited.
        try (FileChannel c = FileChannel.open(new File(in + ".lock").toPath(), CREATE, WRITE); FileLock l = c.lock()) {
            start("lordelio.heartbeat.timeout=300", "lordelio.heartbeat.initial.delay=100", "lordelio.heartbeat.period=100",
                    "lordelio.io.input=" + in, "lordelio.io.output=" + outFile);
            await("output file", outFile::exists);
            // waitFor returns false here: the child is still running after 1500 ms, five times the
            // 300 ms heartbeat timeout, with no pings sent.
            assertFalse(child.waitFor(1500, MILLISECONDS));
            // Appending a kill line to the input file is the only command the child gets in this
            // mode, and it must end with status 0.
            Files.writeString(in.toPath(), line("kill", 0, null, "\n"), APPEND);
            awaitExit(0);
        }
        // In this mode the child's "$$SYSTEM:" output goes to the output file.
        assertTrue(Files.readString(outFile.toPath()).startsWith("$$SYSTEM: exit "));
    }
}
