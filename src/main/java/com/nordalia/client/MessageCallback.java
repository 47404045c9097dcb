/*
 * Callback given the payload of a received message whose type it was registered for.
 */
package com.nordalia.client;

public interface MessageCallback {
	public void handle(Object msg);
}
