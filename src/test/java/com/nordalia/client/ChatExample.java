/*
 * Connects one client to a room chosen by the host, id and uuid system properties and prints every
 * chat message that comes back. Once connected, it sends each comma-separated entry of the lines
 * property as a chat message. The chat handler disconnects after as many messages as lines were
 * sent. That, an error or a server-side close releases the latch the test thread waits on, and
 * nothing is asserted.
 */
package com.nordalia.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Joins a room, sends chat lines and prints them as they come back; run with mvn -q test -Dtest=ChatExample
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
	@Test
	public void chat() throws InterruptedException{
		ShadowLog.stream = System.out;
		// By default split gives two entries, "hello" and "anyone there?", so the second chat
		// message received ends the run.
		final String[] lines = System.getProperty("lines", "hello,anyone there?").split(",");
		final CountDownLatch done = new CountDownLatch(1);
		final NordaliaClient client = new NordaliaClient(System.getProperty("host", "localhost"));

		client.onconnect(new ConnectCallback(){
			public void handle(){
				System.out.println("connected");
				try{
					for (String line : lines){
						client.send("chat", line);
					}
				}catch (JSONException ex){
					System.out.println("cannot send: " + ex);
				}
			}
		});
		client.onmessage("chat", new MessageCallback(){
			int received = 0;
			public void handle(Object msg){
				System.out.println("chat: " + msg);
				if (++received == lines.length){
					client.disconnect();
					done.countDown();
				}
			}
		});
		client.onerror(new ErrorCallback(){
			public void handle(int errno){
				System.out.println("error " + errno);
				done.countDown();
			}
		});
		client.ondisconnect(new DisconnectCallback(){
			public void handle(){
				System.out.println("the server closed the connection");
				done.countDown();
			}
		});
		client.connectToRoom(Integer.parseInt(System.getProperty("id", "1")), System.getProperty("uuid", "demo"));
		done.await(10, TimeUnit.SECONDS);
	}
}
