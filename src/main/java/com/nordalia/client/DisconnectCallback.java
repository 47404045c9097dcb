/*
 * Callback run with no arguments when the server ends the stream, but not after a client-requested
 * disconnect.
 */
package com.nordalia.client;

public interface DisconnectCallback {
	public void handle();
}
