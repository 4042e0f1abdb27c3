/*
 * Declares the connection between the application and its tabs and server, all keyed by string
 * ids. Tabs can be connected, taken over with steal, or disconnected all at once or all but one.
 * Frame messages go one-way or synchronously to a tab, any tab, the primary tab or the server.
 * Inbound bytes go to handleMessage or to a consumer set with setMessageConsumer, and
 * invokeWhenConnected takes work to run once a connection exists.
 */
package org.lordelio.ext.services;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.lordelio.model.SyncObjectResponse;
import org.lordelio.model.app.out.AppToServerFrameMsgOut;
import org.lordelio.model.appframe.out.AppFrameMsgOut;

public interface ServerConnectionService {
	void initialize();

	void connect(String tabId);

	void steal(String tabId);

	void disconnectAll(String instanceId);

	void disconnectAllExcept(String id, String instanceId);

	String getConnectedUndockedTabIdIfPrimaryIsDisconnected();

	void sendMsg(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg, String instanceId);

	Integer sendMsgToTab(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg, String instanceId);

	Integer sendMsgToAnyTab(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg);

	/**
	 * The synchronous sends return a SyncObjectResponse and declare TimeoutException beside
	 * Exception, so callers can tell a time-out from other failures by catching it first.
	 */
	SyncObjectResponse sendMsgSyncToTab(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg, String uniqueId, String instanceId)
			throws TimeoutException, Exception;

	SyncObjectResponse sendMsgSyncToServer(AppToServerFrameMsgOut f, String instanceId) throws TimeoutException, Exception;

	SyncObjectResponse sendMsgSyncToPrimaryTab(AppToServerFrameMsgOut f, AppFrameMsgOut subframeMsg, String instanceId) throws TimeoutException, Exception;

	Map<String, Serializable> deserializeUserAttributes(byte[] attr) throws IOException;

	int getWebsocketMessageChunkOverhead();

	int getWebsocketMaxMessageSize();

	boolean isTabConnected(String tabId);

	void onApplicationStart();

	void onApplicationStop();

	void setMessageConsumer(Consumer<byte[]> consumer);

	void handleMessage(byte[] data);

	void invokeWhenConnected(Runnable runnable);
}
