/*
 * A direct upload reply, either ack or err, carrying the transfer id and a drag-and-drop id. Only
 * the four-argument constructor sets the error text; all fields can also be changed later through
 * setters.
 */
package org.lordelio.model.appframe.out;

public class DirectUploadEventMsgOut {
	private DirectUploadEventOut event;
	private String transferId;
	private String dndId;
	private String error;

	public DirectUploadEventMsgOut(DirectUploadEventOut event, String transferId, String dndId) {
		this.event = event;
		this.transferId = transferId;
		this.dndId = dndId;
	}

	/**
	 * The three-argument constructor leaves error null.
	 */
	public DirectUploadEventMsgOut(DirectUploadEventOut event, String transferId, String dndId, String error) {
		this.event = event;
		this.transferId = transferId;
		this.dndId = dndId;
		this.error = error;
	}

	public DirectUploadEventOut getEvent() {
		return event;
	}

	public void setEvent(DirectUploadEventOut event) {
		this.event = event;
	}

	public String getTransferId() {
		return transferId;
	}

	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	public String getDndId() {
		return dndId;
	}

	public void setDndId(String dndId) {
		this.dndId = dndId;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public enum DirectUploadEventOut {
		ack, err
	}
}
