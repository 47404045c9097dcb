// Stand-in for the game server, for development and tests: the HTTP API that authenticates and
// the socket server that relays the messages of a room or a session. Not the real server.
package com.nordalia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	public static final int MAX_DATA = 4096;

	private final Map<Integer, String> apps; // game id -> uuid
	private final Map<Integer, Integer> sessions = new HashMap<Integer, Integer>(); // session id -> game id
	private final Map<String, String> keys = new ConcurrentHashMap<String, String>(); // auth key -> "room 1" or "sess 1"
	private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	private int lastSess = 0;
	private final HttpServer http;
	private final ServerSocket game;

	public GameServer(int apiPort, int gamePort, Map<Integer, String> apps) throws IOException{
		this.apps = apps;
		http = HttpServer.create(new InetSocketAddress(apiPort), 0);
		http.createContext("/auth/", this::auth);
		game = new ServerSocket(gamePort);
	}
	public int apiPort(){
		return http.getAddress().getPort();
	}
	public int gamePort(){
		return game.getLocalPort();
	}
	public void start(){
		http.start();
		new Thread(){
			@Override
			public void run(){
				try{
					while (true){
						Conn c = new Conn(game.accept());
						conns.add(c);
						c.start();
					}
				}catch (IOException ex){} // closed by stop()
			}
		}.start();
	}
	public void stop(){
		http.stop(0);
		try{
			game.close();
		}catch (IOException ex){}
		for (Conn c : conns){
			c.write("{\"type\":5}");
			c.close();
		}
	}

	private void auth(HttpExchange ex) throws IOException{
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")){
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && !kv[1].isEmpty()){
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		byte[] out;
		try{
			out = answer(ex.getRequestURI().getPath(), form).toString().getBytes(StandardCharsets.UTF_8);
		}catch (JSONException e){
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
	private synchronized JSONObject answer(String path, Map<String, String> form) throws JSONException{
		boolean join = path.equals("/auth/connect_session/");
		String idField = join ? "sess_id" : "game_id";
		String uuid = form.get("game_uuid");
		if (form.get(idField) == null || uuid == null){
			return new JSONObject().put("s", -2);
		}
		Integer id;
		try{
			id = Integer.valueOf(form.get(idField));
		}catch (NumberFormatException e){
			id = null;
		}
		Integer gameId = join ? sessions.get(id) : id;
		if (gameId == null || !apps.containsKey(gameId)){
			return new JSONObject().put("s", -3);
		}
		if (!apps.get(gameId).equals(uuid)){
			return new JSONObject().put("s", -1);
		}
		JSONObject resp = new JSONObject().put("s", 1).put("gsh", "localhost").put("gsp", String.valueOf(gamePort()));
		String group = "room " + gameId;
		if (path.equals("/auth/create_connect_session/")){
			id = ++lastSess;
			sessions.put(id, gameId);
			resp.put("sess", String.valueOf(id));
		}
		if (!path.equals("/auth/connect_room/")){
			group = "sess " + id;
		}
		String key = UUID.randomUUID().toString();
		keys.put(key, group);
		return resp.put("ak", key);
	}

	private class Conn extends Thread {
		private final Socket socket;
		private OutputStreamWriter out;
		private volatile String group;

		Conn(Socket socket) throws IOException{
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}
		@Override
		public void run(){
			try{
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				String frame;
				while ((frame = read(in, 8)) != null){
					String text = read(in, Integer.parseInt(frame, 16));
					if (text == null){
						break;
					}
					JSONObject msg = new JSONObject(text);
					int type = msg.getInt("type");
					if (group == null){
						group = (type == 1 || type == 501) ? keys.get(msg.optString("id")) : null;
						if (group == null){
							write("{\"type\":5}");
							break;
						}
					}
					else if (type == 2 || type == 502){
						String data = msg.getString("data");
						if (data.length() > MAX_DATA){
							write("{\"type\":6}");
							continue;
						}
						JSONObject relay = new JSONObject().put("type", 2).put("data", data);
						for (Conn c : conns){
							if (group.equals(c.group)){
								c.write(relay.toString());
							}
						}
					}
				}
			}catch (Exception ex){} // the client went away or sent what is not a frame
			close();
		}
		private String read(Reader in, int len) throws IOException{
			char[] buf = new char[len];
			for (int got = 0, n; got < len; got += n){
				n = in.read(buf, got, len - got);
				if (n < 0){
					return null;
				}
			}
			return new String(buf);
		}
		synchronized void write(String text){
			try{
				out.write(String.format("%08x", text.length()) + text);
				out.flush();
			}catch (IOException ex){}
		}
		void close(){
			conns.remove(this);
			try{
				socket.close();
			}catch (IOException ex){}
		}
	}

	// arguments: api port, game port, then the apps as id:uuid; port 0 takes a free port
	public static void main(String[] args) throws IOException{
		Map<Integer, String> apps = new HashMap<Integer, String>();
		for (int i = 2; i < args.length; i++){
			String[] app = args[i].split(":", 2);
			apps.put(Integer.parseInt(app[0]), app[1]);
		}
		if (apps.isEmpty()){
			apps.put(1, "demo");
		}
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
				args.length > 1 ? Integer.parseInt(args[1]) : 1094, apps);
		server.start();
		System.out.println("api port " + server.apiPort() + ", game port " + server.gamePort());
	}
}
