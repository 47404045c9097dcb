/*
 * Callback run with no arguments once the client has opened its socket and queued the handshake
 * frame.
 */
package com.nordalia.client;

public interface ConnectCallback {
	public void handle();
}
