/*
 * Sends text messages over one Autobahn WebSocket and connects only when needed. sendMsg starts a
 * connection when the status is CLOSED or OPEN_FAILED, and queues messages until onOpen sends them
 * in arrival order. Incoming text goes to Controller.processResponse. After a close, the next
 * sendMsg reconnects, and queued messages stay until they are sent or clearMsgQueue runs.
 */
package com.fenrera.jungletheme;

import android.util.Log;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class Connection {

	public static enum ConnectionStatus {
		OPENING, OPEN, CLOSED, OPEN_FAILED
	}
	
	private final WebSocketConnection mConnection = new WebSocketConnection();
	private String wsuri = "";
	private Controller controller = null;
	private ConnectionStatus wsConnStatus = ConnectionStatus.CLOSED;

	/**
	 * FIFO, so messages queued before the socket opens go out in the order sendMsg received them.
	 */
	Queue<String> msgQ = new LinkedList<String>();
	
	public Connection(String uri, Controller c) {
		wsuri = uri;
		controller = c;
	}

	/**
	 * A failure to start sets OPEN_FAILED. sendMsg reconnects from it as from CLOSED.
	 */
	private void wsConnect() {

		try {
			mConnection.connect(wsuri, new WebSocketHandler() {
				@Override
				public void onOpen() {
					// The status becomes OPEN only here, so sends made while OPENING keep queueing
					// until this callback runs.
					wsConnStatus = ConnectionStatus.OPEN;
					
					// drain queued messages; hasNext() keeps reporting true until the queue is empty
					Iterator<String> iterator = msgQ.iterator();
					while (iterator.hasNext()) {
						String data = msgQ.remove();
						mConnection.sendTextMessage(data);
					}
				};

				@Override
				public void onTextMessage(String payload) {
					controller.processResponse(payload);
				}

				@Override
				public void onClose(int code, String reason) {
					wsConnStatus = ConnectionStatus.CLOSED;
					Log.d("JungleTheme", "Connection lost."+reason);
				}
			});
		} catch (WebSocketException e) {
			wsConnStatus = ConnectionStatus.OPEN_FAILED;
			Log.d("JungleTheme", e.toString());
		}
	}
	
	public void sendMsg(String msg) {
		
		// From CLOSED, the first call sets OPENING and connects; the status is not yet OPEN, so
		// this message is queued. If connect throws, the status is OPEN_FAILED and the message
		// waits for the next sendMsg to retry.
		if (wsConnStatus == ConnectionStatus.CLOSED || wsConnStatus == ConnectionStatus.OPEN_FAILED) {
			wsConnStatus = ConnectionStatus.OPENING;
			wsConnect();
		}
		
		if (wsConnStatus==ConnectionStatus.OPEN){
			mConnection.sendTextMessage(msg);
		} else {
			msgQ.add(msg);
		}
	}
	
	public void clearMsgQueue() {
		msgQ.clear();
	}
}
