/*
 * Callback given a numeric error code: either a public client constant or a server frame type.
 */
package com.nordalia.client;

public interface ErrorCallback {
	public void handle(int errno);
}
