// Stand-in for the browser-input side: the real one delivers browser input to the application; this one prints and keeps the upload notifications.
package org.lordelio.stubs;

import java.util.ArrayList;
import java.util.List;

import org.lordelio.dispatch.EventDispatcher;

public class StubEventDispatcher implements EventDispatcher {
	private static final List<String> notifications = new ArrayList<String>();

	public static synchronized List<String> notifications() {
		return new ArrayList<String>(notifications);
	}

	public static synchronized void clearNotifications() {
		notifications.clear();
	}

	/**
	 * Only records and prints, while the real dispatcher delivers input to the application.
	 */
	private static synchronized void notify(String line) {
		notifications.add(line);
		System.out.println(line);
	}

	@Override
	public void handleUploadStart(String transferId) {
		notify("input: upload start " + transferId);
	}

	@Override
	public void handleUploadEvent(String fileId, String transferId) {
		notify("input: upload " + fileId + " " + transferId);
	}

	@Override
	public void handleUploadDnDEvent(String fileId, String fileName, String dndId) {
		notify("input: upload dnd " + fileId + " " + fileName + " " + dndId);
	}
}
