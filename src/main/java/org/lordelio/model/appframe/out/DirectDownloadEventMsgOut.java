/*
 * One direct download event for a browser tab, chosen by the start, part, finish or err constant,
 * with the transfer id that the browser's ack refers back to. The four constructors fill different
 * subsets: file metadata, a byte array, nothing beyond event and id, or an error text, leaving the
 * other fields null. HostExample acks each event by transfer id and appends each event's data
 * until it reads finish.
 */
package org.lordelio.model.appframe.out;

public class DirectDownloadEventMsgOut {
	private DirectDownloadEventOut event;
	private String transferId;
	private DirectDownloadType downloadType;
	private String fileName;
	private Long fileSize;
	private String mimeType;
	private byte[] data;
	private String error;
	/**
	 * No constructor sets editorUrl; only its setter does.
	 */
	private String editorUrl;

	public DirectDownloadEventMsgOut(DirectDownloadEventOut event, String transferId, DirectDownloadType downloadType, String fileName, Long fileSize, String mimeType) {
		this.event = event;
		this.transferId = transferId;
		this.downloadType = downloadType;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.mimeType = mimeType;
	}

	/**
	 * The array is kept by reference, not copied, so changing it afterwards changes the message.
	 */
	public DirectDownloadEventMsgOut(DirectDownloadEventOut event, String transferId, byte[] data) {
		this.event = event;
		this.transferId = transferId;
		this.data = data;
	}

	/**
	 * Leaves data null, which HostExample reads as empty.
	 */
	public DirectDownloadEventMsgOut(DirectDownloadEventOut event, String transferId) {
		this.event = event;
		this.transferId = transferId;
	}

	/**
	 * Has the same parameter count as the byte[] constructor, so a bare null third argument is
	 * ambiguous and needs a cast.
	 */
	public DirectDownloadEventMsgOut(DirectDownloadEventOut event, String transferId, String error) {
		this.event = event;
		this.transferId = transferId;
		this.error = error;
	}

	public DirectDownloadEventOut getEvent() {
		return event;
	}

	public void setEvent(DirectDownloadEventOut event) {
		this.event = event;
	}

	public String getTransferId() {
		return transferId;
	}

	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	public DirectDownloadType getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(DirectDownloadType downloadType) {
		this.downloadType = downloadType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getEditorUrl() {
		return editorUrl;
	}

	public void setEditorUrl(String editorUrl) {
		this.editorUrl = editorUrl;
	}

	public enum DirectDownloadEventOut {
		start, part, finish, err
	}

	public enum DirectDownloadType {
		download, open, print
	}
}
