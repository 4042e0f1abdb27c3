/*
 * Drives the DirectFileTransferHandler singleton through direct uploads and downloads. Its replies
 * are read as frames that StubServerConnectionService records per tab, and its upload notices from
 * StubEventDispatcher. System properties set before getInstance fix the limits and timing; the
 * upload limit of 0.001 lets a 1000-byte part through but refuses a declared 2000 or 1100 written.
 * The helpers poll for replies instead of expecting them at once. Each test uses its own tab and
 * transfer ids, so frames stay apart on the shared handler.
 */
package org.lordelio.transfer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lordelio.model.appframe.out.AppFrameMsgOut;
import org.lordelio.model.appframe.out.DirectDownloadEventMsgOut;
import org.lordelio.model.appframe.out.DirectDownloadEventMsgOut.DirectDownloadEventOut;
import org.lordelio.model.appframe.out.DirectDownloadEventMsgOut.DirectDownloadType;
import org.lordelio.model.appframe.out.DirectUploadEventMsgOut;
import org.lordelio.model.appframe.out.DirectUploadEventMsgOut.DirectUploadEventOut;
import org.lordelio.model.common.TabStateMsg;
import org.lordelio.stubs.StubEventDispatcher;
import org.lordelio.stubs.StubServerConnectionService;
import org.lordelio.toolkit.ge.WebGraphicsEnvironment;
import org.lordelio.toolkit.util.Services;
import org.lordelio.toolkit.util.Util;
import org.lordelio.util.FileUtils;

public class DirectFileTransferHandlerTest {
    static {
        // Read once by the handler (class load / singleton creation), so set before its first use.
        System.setProperty("lordelio.uploadMaxSize", "0.001");
        // With a chunk size of 8, the 12-byte upload later downloads as 8 bytes and then 4.
        System.setProperty("webclient.directTransfer.download.chunkSize", "8");
        // With this expiry and the sweep interval below, the temp file of the unfinished exp
        // upload disappears within the 5000 ms wait in cancelledAndExpiredUploadsLoseTempFile.
        System.setProperty("webclient.directTransfer.unfinished.expiration", "2000");
        System.setProperty("webclient.directTransfer.unfinishedChecker.interval", "100");
    }

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File temp;
    static DirectFileTransferHandler h;

    @BeforeClass
    public static void setUp() throws Exception {
        temp = tmp.newFolder("t");
        // The temp folder is given as a file URI and the data store folder as a plain path, which
        // StubDataStoreService reads on each call.
        System.setProperty("webclient.tempDirPath", temp.toURI().toString());
        System.setProperty("lordelio.dataStore.dir", tmp.newFolder("store").getPath());
        h = DirectFileTransferHandler.getInstance();
    }

    /**
     * Polls every 10 ms until the condition holds or time runs out, and returns either way, so
     * callers assert afterwards.
     */
    static void waitFor(BooleanSupplier c, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
    }

    /**
     * Waits for at least n frames, then asserts exactly n so that an extra reply fails the test,
     * and returns the n-th frame.
     */
    static AppFrameMsgOut frame(String tab, int n) throws InterruptedException {
        waitFor(() -> StubServerConnectionService.framesFor(tab).size() >= n, 5000);
        List<AppFrameMsgOut> f = StubServerConnectionService.framesFor(tab);
        assertEquals(n, f.size());
        return f.get(n - 1);
    }

    static DirectUploadEventMsgOut up(String tab, int n, DirectUploadEventOut event, String tid) throws InterruptedException {
        DirectUploadEventMsgOut m = frame(tab, n).getDirectUpload();
        assertEquals(event, m.getEvent());
        assertEquals(tid, m.getTransferId());
        return m;
    }

    static DirectDownloadEventMsgOut down(String tab, int n, DirectDownloadEventOut event) throws InterruptedException {
        DirectDownloadEventMsgOut m = frame(tab, n).getDirectDownload();
        assertEquals(event, m.getEvent());
        return m;
    }

    @Test
    public void uploadsIntoStoreAndDownloadsInAckedParts() throws Exception {
        String tab = "dft-up", tid = "dft-job", fileId = null;
        // The declared 12 bytes match the two 6-byte parts. Start, each part and finish are each
        // answered by one ack frame.
        h.handleUploadStart(tid, "a.txt", 12, tab, null, null);
        up(tab, 1, DirectUploadEventOut.ack, tid);
        h.handleUploadPart(tid, "hello ".getBytes(UTF_8), tab, null);
        up(tab, 2, DirectUploadEventOut.ack, tid);
        h.handleUploadPart(tid, "world!".getBytes(UTF_8), tab, null);
        up(tab, 3, DirectUploadEventOut.ack, tid);
        h.handleUploadFinish(tid, tab, null);
        up(tab, 4, DirectUploadEventOut.ack, tid);
        // The finished upload is announced as input: upload <fileId> <tid>, so its third word is
        // the file id; the start notice is skipped.
        List<String> told = StubEventDispatcher.notifications();
        assertTrue(told.contains("input: upload start " + tid));
        for (String s : told) {
            if (s.startsWith("input: upload ") && s.endsWith(" " + tid) && !s.contains(" start ")) {
                fileId = s.split(" ")[2];
            }
        }
        // The file id holds four fields separated by ~; the first decodes to the client name and
        // the third to the size.
        String[] fields = fileId.split("~");
        assertEquals(4, fields.length);
        assertEquals("a.txt", FileUtils.decodeHashedFileData(fields[0]));
        assertEquals("12", FileUtils.decodeHashedFileData(fields[2]));
        // With a time budget of 0, the stored data must already be there.
        try (InputStream in = Services.getDataStoreService().readData("transfer", fileId, 0)) {
            assertEquals("hello world!", new String(in.readAllBytes(), UTF_8));
        }

        String dl = "dft-dl";
        // startDownload takes no tab id, so its frames go to this connected primary screen.
        // downloadWithoutActiveTabSendsNothing shows that without such a screen nothing is sent.
        TabStateMsg s = new TabStateMsg();
        s.setId(dl);
        s.setState(TabStateMsg.State.Connected);
        s.setOrigin(TabStateMsg.Origin.Primary);
        s.setDesktopWidth(800);
        s.setDesktopHeight(600);
        WebGraphicsEnvironment ge = Util.getWebToolkit().getWebGraphicsEnvironment();
        ge.addScreen(s);
        try {
            h.startDownload(fileId, DirectDownloadType.download);
            DirectDownloadEventMsgOut start = down(dl, 1, DirectDownloadEventOut.start);
            assertEquals("a.txt", start.getFileName());
            assertEquals(Long.valueOf(12), start.getFileSize());
            assertEquals("text/plain", start.getMimeType());
            String t = start.getTransferId();
            // Each ack releases the next frame: first 8 bytes, then the last 4, then finish.
            h.handleDownloadAck(t, dl);
            assertEquals("hello wo", new String(down(dl, 2, DirectDownloadEventOut.part).getData(), UTF_8));
            h.handleDownloadAck(t, dl);
            assertEquals("rld!", new String(down(dl, 3, DirectDownloadEventOut.part).getData(), UTF_8));
            h.handleDownloadAck(t, dl);
            down(dl, 4, DirectDownloadEventOut.finish);
            // the error drops the download; a second one finds the id unknown and only logs
            h.handleDownloadErr(t, "closed");
            h.handleDownloadErr(t, "again");
            // An ack after the drop brings no frame. The pause gives any stray frame time to
            // arrive before the count is checked.
            h.handleDownloadAck(t, dl);
            Thread.sleep(300);
            assertEquals(4, StubServerConnectionService.framesFor(dl).size());
        } finally {
            ge.removeScreen(dl);
        }
    }

    @Test
    public void uploadRefusals() throws Exception {
        h.handleUploadStart("big", "b.bin", 2000, "dft-big", null, null);
        assertTrue(up("dft-big", 1, DirectUploadEventOut.err, "big").getError().contains("File too large"));

        // An id containing ../ is refused before its temp file could land in the parent folder, so
        // x.tmp there keeps its content.
        File outside = new File(tmp.getRoot(), "x.tmp");
        Files.write(outside.toPath(), "keep".getBytes(UTF_8));
        h.handleUploadStart("../x", "x", 1, "dft-esc", null, null);
        assertTrue(up("dft-esc", 1, DirectUploadEventOut.err, "../x").getError().contains("Invalid upload id"));
        assertEquals("keep", Files.readString(outside.toPath()));

        // A part or a finish for an id that was never started is answered with one error frame
        // each.
        h.handleUploadPart("none", new byte[1], "dft-none", null);
        assertTrue(up("dft-none", 1, DirectUploadEventOut.err, "none").getError().contains("not found"));
        h.handleUploadFinish("none", "dft-none", null);
        assertTrue(up("dft-none", 2, DirectUploadEventOut.err, "none").getError().contains("not found"));

        // A blank client name passes start and part, so ver.tmp exists. Finish then fails with
        // StubDataStoreService's exact message, and the temp file is deleted.
        File f = new File(temp, "ver.tmp");
        h.handleUploadStart("ver", " ", 3, "dft-ver", null, null);
        up("dft-ver", 1, DirectUploadEventOut.ack, "ver");
        h.handleUploadPart("ver", new byte[3], "dft-ver", null);
        up("dft-ver", 2, DirectUploadEventOut.ack, "ver");
        assertTrue(f.isFile());
        h.handleUploadFinish("ver", "dft-ver", null);
        assertEquals("Uploaded file has no client file name", up("dft-ver", 3, DirectUploadEventOut.err, "ver").getError());
        assertFalse(f.exists());
    }

    @Test
    public void partsCountAgainstTheLimitAndTheFileIdTakesTheWrittenSize() throws Exception {
        File o = new File(temp, "over.tmp");
        // The limit counts bytes written, not the declared 3. The first 1000 bytes pass, but 100
        // more make 1100, which is refused and named in the message, and the temp file is deleted.
        h.handleUploadStart("over", "o.bin", 3, "dft-over", null, null);
        up("dft-over", 1, DirectUploadEventOut.ack, "over");
        h.handleUploadPart("over", new byte[1000], "dft-over", null);
        up("dft-over", 2, DirectUploadEventOut.ack, "over");
        h.handleUploadPart("over", new byte[100], "dft-over", null);
        assertTrue(up("dft-over", 3, DirectUploadEventOut.err, "over").getError().contains("File too large [1100]"));
        assertFalse(o.exists());

        // With a drop id the notice ends in the name and d1, and the file id is its fourth word.
        // Its size field holds the 5 bytes written, not the declared 3.
        h.handleUploadStart("dnd", "w.txt", 3, "dft-dnd", "d1", null);
        up("dft-dnd", 1, DirectUploadEventOut.ack, "dnd");
        h.handleUploadPart("dnd", "12345".getBytes(UTF_8), "dft-dnd", "d1");
        up("dft-dnd", 2, DirectUploadEventOut.ack, "dnd");
        h.handleUploadFinish("dnd", "dft-dnd", "d1");
        up("dft-dnd", 3, DirectUploadEventOut.ack, "dnd");
        String fileId = StubEventDispatcher.notifications().stream().filter(s -> s.endsWith(" w.txt d1")).findFirst().get().split(" ")[3];
        assertEquals("5", FileUtils.decodeHashedFileData(fileId.split("~")[2]));
    }

    @Test
    public void cancelledAndExpiredUploadsLoseTempFile() throws Exception {
        File c = new File(temp, "can.tmp"), e = new File(temp, "exp.tmp");
        h.handleUploadStart("can", "c.txt", 3, "dft-can", null, null);
        up("dft-can", 1, DirectUploadEventOut.ack, "can");
        h.handleUploadStart("exp", "e.txt", 3, "dft-exp", null, null);
        up("dft-exp", 1, DirectUploadEventOut.ack, "exp");
        assertTrue(c.isFile() && e.isFile());
        // Cancel removes the temp file at once, well inside the expiry time. The exp upload is
        // left to the sweep, after which its id is unknown.
        h.handleUploadCancel("can", "dft-can", null);
        waitFor(() -> !c.exists(), 1000); // well before the sweep
        assertFalse(c.exists());
        waitFor(() -> !e.exists(), 5000);
        assertFalse(e.exists());
        h.handleUploadPart("exp", new byte[1], "dft-exp", null);
        assertTrue(up("dft-exp", 2, DirectUploadEventOut.err, "exp").getError().contains("not found"));
    }

    @Test
    public void downloadWithoutActiveTabSendsNothing() throws Exception {
        // Stores 3 bytes directly so that a download could start, but with no screen there is no
        // active tab and nothing is recorded.
        String id = FileUtils.createHashedFileId("n.bin", "3", "null", true);
        Services.getDataStoreService().storeData("transfer", id, new ByteArrayInputStream(new byte[3]), true);
        assertNull(Util.getActiveTabId());
        h.startDownload(id, DirectDownloadType.download);
        Thread.sleep(300);
        assertTrue(StubServerConnectionService.framesFor(null).isEmpty());
    }
}
