// The host's part: plays the server and the browser for the toolkit's parts.
import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.lordelio.component.HtmlPanelImpl;
import org.lordelio.model.appframe.out.AppFrameMsgOut;
import org.lordelio.model.appframe.out.ComponentTreeNodeMsgOut;
import org.lordelio.model.appframe.out.DirectDownloadEventMsgOut;
import org.lordelio.model.appframe.out.WebComponentMsgOut;
import org.lordelio.model.appframe.out.WebComponentType;
import org.lordelio.model.appframe.out.WindowMsgOut;
import org.lordelio.model.common.TabStateMsg;
import org.lordelio.stubs.StubEventDispatcher;
import org.lordelio.stubs.StubServerConnectionService;
import org.lordelio.stubs.StubWebGraphics;
import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.WebWindowConfig;
import org.lordelio.toolkit.WebWindowPeer;
import org.lordelio.toolkit.car.WebUIManager;
import org.lordelio.toolkit.extra.UndockManager;
import org.lordelio.toolkit.extra.WindowManager;
import org.lordelio.toolkit.ge.WebGraphicsEnvironment;
import org.lordelio.toolkit.migration.SwingWebComponentNode;
import org.lordelio.toolkit.util.Services;
import org.lordelio.toolkit.util.SwingComponentTreeSelector;
import org.lordelio.toolkit.util.Util;
import org.lordelio.transfer.DirectFileTransferHandler;

public class HostExample {
	/**
	 * TAB1 is the primary tab and the only tab whose sent frames awaitFrames counts; TAB2 is
	 * registered with the Undocked origin and is where the frame is moved.
	 */
	static final String TAB1 = "tab1_host", TAB2 = "tab2_host";

	/**
	 * Exits with 0 after run returns and with 1 after printing any throwable, so a timeout from
	 * await ends the process as a failure; the explicit exit also ends any threads still running.
	 */
	public static void main(String[] args) {
		try {
			run();
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	static void run() throws Exception {
		// The browser opens a primary tab and one for undocked windows.
		WebGraphicsEnvironment ge = Util.getWebToolkit().getWebGraphicsEnvironment();
		// Each tab is added as a screen to the graphics environment before its connection is
		// opened, and both tabs get the same 800 by 600 desktop at device pixel ratio 1.
		for (String tab : new String[] { TAB1, TAB2 }) {
			TabStateMsg msg = new TabStateMsg();
			msg.setId(tab);
			msg.setState(TabStateMsg.State.Connected);
			msg.setOrigin(TAB1.equals(tab) ? TabStateMsg.Origin.Primary : TabStateMsg.Origin.Undocked);
			msg.setDpr(1);
			msg.setDesktopWidth(800);
			msg.setDesktopHeight(600);
			ge.addScreen(msg);
			Services.getConnectionService().connect(tab);
		}
		System.out.println("tabs: " + ge.getAllConnectedTabIds());

		// The application's frame.
		JFrame frame = new JFrame("Host example");
		JButton button = new JButton("OK");
		button.setName("okButton");
		HtmlPanelImpl panel = new HtmlPanelImpl("my-html-panel");
		// invokeAndWait blocks until the frame is built and shown on the event dispatch thread, so
		// it is visible before it is rendered into a tab.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(button, BorderLayout.NORTH);
			frame.add(panel);
			frame.setSize(300, 200);
			frame.setVisible(true);
		});

		// Render into the first tab, undock to the second (the checker moves it), dock back.
		UndockManager undock = UndockManager.getInstance();
		undock.renderWindowInTab(frame, TAB1, new Point(10, 10));
		// The same config object is read after every later step, so the checks below rely on it
		// being updated in place rather than replaced.
		WebWindowConfig config = WindowManager.getInstance().findWindowConfig(frame, false);
		printTab("rendered", config);
		// Only the request is registered here, and the move happens later, so await polls the tab
		// id for up to ten seconds.
		undock.registerUndockRequest(frame, TAB2, new Rectangle(20, 20, 300, 200), false);
		await("undock", () -> TAB2.equals(config.getTabId()));
		printTab("undocked", config);
		undock.dockWindow(frame, 10, 10, null, false);
		printTab("docked", config);

		// Upload start, part and finish, each after the previous ack.
		byte[] data = "Hello from the browser".getBytes(StandardCharsets.UTF_8);
		DirectFileTransferHandler transfer = DirectFileTransferHandler.getInstance();
		// After each upload call, awaitFrames waits for the TAB1 frame count to reach 1, 2 and
		// then 3, that is, one new frame per call.
		transfer.handleUploadStart("up1", "hello.txt", data.length, TAB1, null, null);
		awaitFrames(1);
		transfer.handleUploadPart("up1", data, TAB1, null);
		awaitFrames(2);
		transfer.handleUploadFinish("up1", TAB1, null);
		awaitFrames(3);
		// The file id is the third space-separated word of the last notification ending in " up1";
		// get() throws if no such notification was recorded.
		String fileId = StubEventDispatcher.notifications().stream().filter(l -> l.endsWith(" up1")).reduce((a, b) -> b).get().split(" ")[2];

		// Download: the browser acks each message until finish.
		transfer.startDownload(fileId, DirectDownloadEventMsgOut.DirectDownloadType.download);
		// Frames 1 to 3 came from the upload, so the download's first event is the fourth frame,
		// at index 3.
		DirectDownloadEventMsgOut event = awaitFrames(4).get(3).getDirectDownload();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// n is the frame count expected after the next ack: each ack must yield one more TAB1
		// frame, read at index n - 1. Data of every event after the first is appended, null
		// counting as empty, including the finish event's; the loop stops once finish has been
		// read.
		for (int n = 5; event.getEvent() != DirectDownloadEventMsgOut.DirectDownloadEventOut.finish; n++) {
			transfer.handleDownloadAck(event.getTransferId(), TAB1);
			event = awaitFrames(n).get(n - 1).getDirectDownload();
			received.writeBytes(event.getData() == null ? new byte[0] : event.getData());
		}
		System.out.println("downloaded: " + received.toString(StandardCharsets.UTF_8) + ", equal to uploaded: " + Arrays.equals(data, received.toByteArray()));

		// Paint the panel on web graphics, then merge a frame that carries it.
		SwingUtilities.invokeAndWait(() -> panel.paint(new StubWebGraphics(new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB).createGraphics())));
		// The window guid from the frame's peer is used both as the component message's window id
		// and as the WindowMsgOut id, which ties the two together.
		String winId = ((WebWindowPeer) WebToolkit.targetToPeer(frame)).getGuid();
		WebComponentMsgOut wc = new SwingWebComponentNode(panel).createMessage(frame, WebComponentType.internalWeb, winId, null, 0, new Point(0, 0), false);
		WindowMsgOut win = new WindowMsgOut();
		win.setId(winId);
		win.setWebComponents(List.of(wc));
		AppFrameMsgOut appFrame = new AppFrameMsgOut();
		appFrame.setWindows(List.of(win));
		// The print below reads the render state props from the same wc object after this merge,
		// not from a fresh message.
		WebUIManager.getInstance().mergeStates(appFrame);
		System.out.println("render state diff: " + wc.getState().getRenderState().getProps());

		// Select the button in the frame's component tree.
		ComponentTreeNodeMsgOut root = node(frame.getClass().getName(), "frame");
		// A hand-built tree: the root and two children are typed with the class names of the
		// frame, button and panel, and only the button child carries its component's real name.
		root.setComponents(List.of(node(button.getClass().getName(), button.getName()), node(panel.getClass().getName(), "panel")));
		// The name of the first node returned is printed; get(0) throws if the selector matched
		// nothing.
		System.out.println("selected: " + SwingComponentTreeSelector.select("JFrame >JButton", List.of(root)).get(0).getName());
	}

	/**
	 * Only type and name are set; enabled and visible stay false and children stay null.
	 */
	static ComponentTreeNodeMsgOut node(String type, String name) {
		ComponentTreeNodeMsgOut node = new ComponentTreeNodeMsgOut();
		node.setComponentType(type);
		node.setName(name);
		return node;
	}

	/**
	 * invokeAndWait with an empty task returns only after the events queued before it have run.
	 */
	static void printTab(String step, WebWindowConfig config) throws Exception {
		SwingUtilities.invokeAndWait(() -> {}); // docking's Swing work prints first
		System.out.println(step + ": window tab " + config.getTabId() + ", undocked " + config.isUndocked());
	}

	/**
	 * The whole list is returned, so callers index it from the first frame ever sent to TAB1, not
	 * from the frames just awaited.
	 */
	static List<AppFrameMsgOut> awaitFrames(int count) throws InterruptedException {
		await(count + " frames", () -> StubServerConnectionService.framesFor(TAB1).size() >= count);
		return StubServerConnectionService.framesFor(TAB1);
	}

	/**
	 * Polls every 20 ms and throws IllegalStateException naming what once 10000 ms have passed;
	 * the condition is checked before each sleep, so a condition that is already true returns at
	 * once.
	 */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
