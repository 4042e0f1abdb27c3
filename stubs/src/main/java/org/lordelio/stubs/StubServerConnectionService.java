// Stand-in for the server connection: the real host sends frames to browser tabs; this one keeps and prints them.
package org.lordelio.stubs;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.lordelio.ext.services.ServerConnectionService;
import org.lordelio.model.SyncObjectResponse;
import org.lordelio.model.app.out.AppToServerFrameMsgOut;
import org.lordelio.model.appframe.out.AppFrameMsgOut;
import org.lordelio.model.appframe.out.DirectDownloadEventMsgOut;
import org.lordelio.model.appframe.out.DirectUploadEventMsgOut;

public class StubServerConnectionService implements ServerConnectionService {
	private static final Map<String, List<AppFrameMsgOut>> frames = new HashMap<String, List<AppFrameMsgOut>>();
	private final Set<String> connected = new HashSet<String>();

	public static synchronized List<AppFrameMsgOut> framesFor(String tabId) {
		List<AppFrameMsgOut> list = frames.get(tabId);
		return list == null ? new ArrayList<AppFrameMsgOut>() : new ArrayList<AppFrameMsgOut>(list);
	}

	public static synchronized void clearFrames() {
		frames.clear();
	}

	private static synchronized void keepFrame(String tabId, AppFrameMsgOut frame) {
		frames.computeIfAbsent(tabId, k -> new ArrayList<AppFrameMsgOut>()).add(frame);
	}

	@Override
	public void initialize() {
		System.out.println("connection: initialize");
	}

	@Override
	public synchronized void connect(String tabId) {
		connected.add(tabId);
		System.out.println("connection: connect " + tabId);
	}

	@Override
	public synchronized void steal(String tabId) {
		connected.clear();
		connected.add(tabId);
		System.out.println("connection: steal " + tabId);
	}

	@Override
	public synchronized void disconnectAll(String instanceId) {
		connected.clear();
		System.out.println("connection: disconnect all " + instanceId);
	}

	@Override
	public synchronized boolean isTabConnected(String tabId) {
		boolean result = connected.contains(tabId);
		System.out.println("connection: is tab connected " + tabId + " " + result);
		return result;
	}

	/**
	 * Only prints and keeps each non-null frame per tab, while the real host sends it to the
	 * browser tab; whether the tab is connected is not checked.
	 */
	@Override
	public void sendMsg(AppToServerFrameMsgOut f, AppFrameMsgOut frame, String tabId) {
		if (frame == null) {
			return;
		}
		DirectDownloadEventMsgOut download = frame.getDirectDownload();
		DirectUploadEventMsgOut upload = frame.getDirectUpload();
		String line;
		if (download != null) {
			line = "tab " + tabId + ": download " + download.getEvent() + " " + download.getTransferId();
			if (download.getEvent() == DirectDownloadEventMsgOut.DirectDownloadEventOut.start) {
				line += " " + download.getFileName() + " " + download.getFileSize() + " " + download.getMimeType();
			} else if (download.getEvent() == DirectDownloadEventMsgOut.DirectDownloadEventOut.part) {
				line += " " + (download.getData() == null ? 0 : download.getData().length) + " bytes";
			} else if (download.getEvent() == DirectDownloadEventMsgOut.DirectDownloadEventOut.err) {
				line += " " + download.getError();
			}
		} else if (upload != null) {
			line = "tab " + tabId + ": upload " + upload.getEvent() + " " + upload.getTransferId();
			if (upload.getEvent() == DirectUploadEventMsgOut.DirectUploadEventOut.err) {
				line += " " + upload.getError();
			}
		} else {
			line = "tab " + tabId + ": frame";
		}
		System.out.println(line);
		keepFrame(tabId, frame);
	}

	@Override
	public void disconnectAllExcept(String id, String instanceId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getConnectedUndockedTabIdIfPrimaryIsDisconnected() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Integer sendMsgToTab(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg, String instanceId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Integer sendMsgToAnyTab(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncObjectResponse sendMsgSyncToTab(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg, String uniqueId, String instanceId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncObjectResponse sendMsgSyncToServer(AppToServerFrameMsgOut f, String instanceId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncObjectResponse sendMsgSyncToPrimaryTab(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg, String instanceId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, Serializable> deserializeUserAttributes(byte[] attr) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getWebsocketMessageChunkOverhead() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getWebsocketMaxMessageSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onApplicationStart() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onApplicationStop() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMessageConsumer(Consumer<byte[]> consumer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handleMessage(byte[] data) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void invokeWhenConnected(Runnable runnable) {
		throw new UnsupportedOperationException();
	}
}
