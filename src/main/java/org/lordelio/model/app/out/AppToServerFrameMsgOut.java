package org.lordelio.model.app.out;

/** The envelope the connection sends around an app frame. */
public class AppToServerFrameMsgOut {

	public AppToServerFrameMsgOut() {
	}
}
