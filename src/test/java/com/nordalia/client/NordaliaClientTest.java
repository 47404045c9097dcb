/*
 * Runs NordaliaClient against a GameServer that is started on free ports before each test and
 * stopped after it. Peer turns callbacks that arrive on other threads into queues and latches,
 * which the test thread waits on for at most five seconds. Two tests swap the API, and one also
 * the game socket, for local servers so they control what the client receives.
 */
package com.nordalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordalia.server.GameServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NordaliaClientTest {
	private GameServer server;

	// a client of the stand-in that queues what its callbacks get, and sends the given messages from onconnect
	private class Peer {
		final NordaliaClient client;
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch disconnected = new CountDownLatch(1);
		final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();
		final BlockingQueue<Integer> errors = new LinkedBlockingQueue<Integer>();

		/**
		 * The chat lines are sent inside onconnect before connected is counted down. Since
		 * onconnect runs again on every later join, each join resends them.
		 */
		Peer(int apiPort, final String... chat){
			client = new NordaliaClient("localhost", 1094, apiPort);
			client.onconnect(new ConnectCallback(){
				public void handle(){
					for (String line : chat){
						send("chat", line);
					}
					connected.countDown();
				}
			});
			client.onmessage("chat", new MessageCallback(){
				public void handle(Object msg){
					messages.add(msg);
				}
			});
			client.onerror(new ErrorCallback(){
				public void handle(int errno){
					errors.add(errno);
				}
			});
			client.ondisconnect(new DisconnectCallback(){
				public void handle(){
					disconnected.countDown();
				}
			});
		}
		Peer(final String... chat){
			this(server.apiPort(), chat);
		}
		void send(String type, Object data){
			try{
				client.send(type, data);
			}catch (JSONException ex){
				throw new AssertionError(ex);
			}
		}
		/**
		 * poll returns null after five seconds, so a message that never comes fails an
		 * assertEquals instead of hanging the test.
		 */
		Object next() throws InterruptedException{
			return messages.poll(5, TimeUnit.SECONDS);
		}
		Integer error() throws InterruptedException{
			return errors.poll(5, TimeUnit.SECONDS);
		}
		void awaitConnected() throws InterruptedException{
			assertTrue("onconnect", connected.await(5, TimeUnit.SECONDS));
		}
		Peer joinRoom() throws InterruptedException{
			client.connectToRoom(1, "demo");
			awaitConnected();
			return this;
		}
	}

	@Before
	public void startServer() throws Exception{
		// Port 0 takes free ports for both the API and the game socket; app 1 with uuid demo is
		// what every successful join here uses.
		server = new GameServer(0, 0, Collections.singletonMap(1, "demo"));
		server.start();
	}
	@After
	public void stopServer(){
		server.stop();
	}
	// an API that answers body[0] to every request
	private static HttpServer fakeApi(final String[] body) throws Exception{
		HttpServer api = HttpServer.create(new InetSocketAddress(0), 0);
		// Every path under /auth/ gets body[0], read at request time, so a test can change the
		// answer between requests by writing into the array.
		api.createContext("/auth/", ex -> {
			byte[] out = body[0].getBytes();
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		api.start();
		return api;
	}
	private static String joinAnswer(int gamePort){
		return "{\"s\":1,\"ak\":\"k\",\"gsh\":\"localhost\",\"gsp\":\"" + gamePort + "\"}";
	}

	@Test
	public void roomMessagesComeBackInOrder() throws Exception{
		Peer p = new Peer("hello", "world").joinRoom();
		assertEquals("hello", p.next());
		assertEquals("world", p.next());
		assertEquals(0, p.client.getSessId());
	}

	@Test
	public void sessionMembersSeeEachOther() throws Exception{
		Peer a = new Peer();
		a.client.createConnectToSession(1, "demo");
		a.awaitConnected();
		assertTrue(a.client.getSessId() > 0);
		Peer b = new Peer();
		b.client.connectToSession(a.client.getSessId(), "demo");
		b.awaitConnected();
		Peer room = new Peer().joinRoom();
		a.send("chat", "hi");
		// Every member of the session group gets the message, the sender included; the room peer
		// is in another group and gets nothing.
		assertEquals("hi", b.next());
		assertEquals("hi", a.next());
		room.send("chat", "room only");
		assertEquals("room only", room.next());
		assertNull(a.messages.poll());
		assertNull(b.messages.poll());
	}

	@Test
	public void refusalsAndApiFailuresAreReported() throws Exception{
		Peer p = new Peer();
		// GameServer answers status -1 for a wrong uuid, -3 for an unknown id such as 7, and -2
		// when a value is missing. An empty uuid counts as missing because empty form values are
		// dropped.
		p.client.connectToRoom(1, "wrong");
		assertEquals(NordaliaClient.WRONG_APP_UUID, (int) p.error());
		p.client.createConnectToSession(7, "demo");
		assertEquals(NordaliaClient.WRONG_APP_ID, (int) p.error());
		p.client.connectToRoom(1, "");
		assertEquals(NordaliaClient.APP_ID_AND_UUID_NOT_PROVIDED, (int) p.error());

		int closedPort;
		try (ServerSocket s = new ServerSocket(0)){
			closedPort = s.getLocalPort();
		}
		Peer unreachable = new Peer(closedPort);
		unreachable.client.connectToSession(1, "demo");
		assertEquals(NordaliaClient.API_ERROR, (int) unreachable.error());
		unreachable.client.connectToRoom(1, "demo");
		assertEquals(NordaliaClient.API_ERROR, (int) unreachable.error());

		// an API that answers what is not JSON, then one that names a game port where nothing listens
		final String[] body = {"oops"};
		HttpServer api = fakeApi(body);
		try{
			Peer q = new Peer(api.getAddress().getPort());
			q.client.connectToRoom(1, "demo");
			assertEquals(NordaliaClient.API_ERROR, (int) q.error());
			// A success answer that names the closed port as game port moves the failure to the
			// game socket, reported as IO_ERROR rather than API_ERROR.
			body[0] = joinAnswer(closedPort);
			q.client.connectToRoom(1, "demo");
			assertEquals(NordaliaClient.IO_ERROR, (int) q.error());
		}finally{
			api.stop(0);
		}
	}

	@Test
	public void longMessagesSplitOverReadsOrTooLong() throws Exception{
		Peer p = new Peer().joinRoom();
		// Sent as ["chat",big], as the logged messages show, the data is 4076 + 11 = 4087
		// characters, under MAX_DATA 4096, so it is relayed. With big + big it is 8163, so the
		// server answers type 6, expected as CLIENT_IN_DATA_EXCEED, and "after" shows the
		// connection still works.
		String big = new String(new char[GameServer.MAX_DATA - 20]).replace('\0', 'x');
		p.send("chat", big);
		p.send("chat", big + big);
		p.send("chat", "after");
		assertEquals(big, p.next());
		assertEquals(NordaliaClient.CLIENT_IN_DATA_EXCEED, (int) p.error());
		assertEquals("after", p.next());
	}

	@Test
	public void messagesWithoutHandlerArePassedOver() throws Exception{
		Peer p = new Peer().joinRoom();
		// No handler is registered for move, so it yields neither a queued message nor an error,
		// and "next" arriving shows reading went on after it.
		p.send("move", 3);
		p.send("chat", "next");
		assertEquals("next", p.next());
		assertNull(p.messages.poll());

		// an empty frame and one that is not JSON are passed over too
		try (ServerSocket game = new ServerSocket(0)){
			HttpServer api = fakeApi(new String[] {joinAnswer(game.getLocalPort())});
			Peer q = new Peer(api.getAddress().getPort());
			q.client.connectToRoom(1, "demo");
			try (Socket s = game.accept()){
				String frame = "{\"type\":2,\"data\":\"[\\\"chat\\\",\\\"ok\\\"]\"}";
				Writer w = new OutputStreamWriter(s.getOutputStream());
				// Each frame is an 8-hex-digit length followed by that many characters: an empty
				// frame, three characters that are not JSON, then a type 2 frame carrying
				// ["chat","ok"]. Only the last should reach the handler.
				w.write("00000000" + "00000003not" + String.format("%08x", frame.length()) + frame);
				w.flush();
				assertEquals("ok", q.next());
			}finally{
				api.stop(0);
			}
		}
	}

	@Test
	public void ondisconnectFiresOnlyWhenTheServerCloses() throws Exception{
		// leaving and rejoining close their own connections, and rejoining then joins again.
		// Stopping the server closes every connection still open, and ondisconnect is expected
		// only for those.
		Peer leaving = new Peer().joinRoom();
		Peer staying = new Peer().joinRoom();
		Peer rejoining = new Peer("in").joinRoom();
		rejoining.next();
		leaving.client.disconnect();
		rejoining.client.disconnect();
		assertEquals("in", rejoining.joinRoom().next()); // onconnect sends "in" again
		server.stop();
		assertTrue(staying.disconnected.await(5, TimeUnit.SECONDS));
		assertTrue(rejoining.disconnected.await(5, TimeUnit.SECONDS));
		assertEquals(1, leaving.disconnected.getCount());
		assertTrue(leaving.errors.isEmpty());
	}

	@Test
	public void logMessagesCanBeSwitchedOff() throws Exception{
		Peer p = new Peer().joinRoom();
		p.send("chat", "logged");
		// Waiting for each echo keeps its received log line before the next disable or enable
		// call.
		p.next();
		p.client.disableLogMsg();
		p.send("chat", "quiet");
		p.next();
		p.client.enableLogMsg();
		p.send("chat", "again");
		p.next();
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NORDALIA")){
			log += item.msg + "\n";
		}
		assertTrue(log.contains("sending message [type,msg] - [\"chat\",\"logged\"]"));
		assertTrue(log.contains("received message [type,msg] - [\"chat\",\"logged\"]"));
		assertFalse(log.contains("quiet"));
		assertTrue(log.contains("received message [type,msg] - [\"chat\",\"again\"]"));
	}
}
