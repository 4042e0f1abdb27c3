/*
 * One outgoing frame: a list of windows, a download event and an upload event, each null until
 * set. HostExample merges a frame with only windows set and reads getDirectDownload from the
 * frames sent to a tab.
 */
package org.lordelio.model.appframe.out;

import java.util.List;

public class AppFrameMsgOut {
	private List<WindowMsgOut> windows;
	private DirectDownloadEventMsgOut directDownload;
	private DirectUploadEventMsgOut directUpload;

	public List<WindowMsgOut> getWindows() {
		return windows;
	}

	public void setWindows(List<WindowMsgOut> windows) {
		this.windows = windows;
	}

	public DirectDownloadEventMsgOut getDirectDownload() {
		return directDownload;
	}

	public void setDirectDownload(DirectDownloadEventMsgOut directDownload) {
		this.directDownload = directDownload;
	}

	public DirectUploadEventMsgOut getDirectUpload() {
		return directUpload;
	}

	public void setDirectUpload(DirectUploadEventMsgOut directUpload) {
		this.directUpload = directUpload;
	}
}
