/*
 * Connects to a game server in two stages. First, an HTTP POST to an auth endpoint returns a key
 * plus a socket host and port. Then a TCP socket is opened and served by a reader thread and a
 * writer thread. Every frame in both directions is an 8-character zero-padded hex length followed
 * by that many characters of JSON. Outgoing frames are built by send and _send and handed to the
 * writer through the shared sendQueue; incoming text passes through recvHandler, which reassembles
 * frames across reads and dispatches them to callbacks registered by type. Register callbacks
 * before calling a connect method, since they fire on the background threads as events happen.
 */
package com.nordalia.client;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NordaliaClient {
	private String authKey;
	private Socket socket;
	/**
	 * Created only once a socket opens, and used both as the lock and as the wait/notify monitor
	 * between _send and the writer thread, so send must not be called before a connection is set
	 * up.
	 */
	private LinkedList<String> sendQueue;

	private int readState; // 1 reading the 8-char length header, 2 reading data
	private StringBuilder readBuffer;
	/**
	 * Characters of the current frame body still to read while readState is 2.
	 */
	private int readRecvLen;

	/**
	 * Server-to-client frame types; the busy, error and data-exceeded types are also passed
	 * unchanged to the error callback.
	 */
	private static int CLIENT_MESSAGE = 2;
	public static int CLIENT_SERVER_BUSY = 3;
	public static int CLIENT_SERVER_ERROR = 4;
	private static int CLIENT_DISCONNECT = 5;
	public static int CLIENT_IN_DATA_EXCEED = 6;
	public static int CLIENT_OUT_DATA_EXCEED = 7;

	/**
	 * Client-side codes passed to the error callback; the 2xx codes correspond to the auth
	 * response's s values -1 to -5.
	 */
	public static int IO_ERROR = 101;
	public static int SECURITY_ERROR = 102;
	public static int WEBSOCKET_ERROR = 103;
	public static int WRONG_APP_ID = 201;
	public static int WRONG_APP_UUID = 202;
	public static int APP_ID_AND_UUID_NOT_PROVIDED = 203;
	public static int LIMITS_REACHED = 204;
	public static int GAMLET_UNDEPLOYED = 205;
	public static int API_ERROR = 301;

	/**
	 * Set by disconnect so that the reader thread's resulting end of stream or socket exception is
	 * reported neither as a server disconnect nor as an IO error.
	 */
	private boolean selfClose;
	private boolean aboutToDisconnect; // set when the server announces it will disconnect this socket

	private String SERVER;
	/**
	 * 1 after connectToRoom and 2 after either session method; selects handshake type 1 or 501 and
	 * outgoing message type 2 or 502.
	 */
	private int isRoomSess;
	private String AUTH_CONNECT_ROOM;
	private String AUTH_CREATE_CONNECT_SESSION;
	private String AUTH_CONNECT_SESSION;
	private boolean isDev;
	private boolean logMsg;
	/**
	 * 0 for room connections; otherwise the session id from the auth response, or the one passed
	 * to connectToSession.
	 */
	private int sessId;
	private int gmgPort;
	// callbacks
	private ConnectCallback _onconnect;
	/**
	 * Handlers keyed by element 0 of the received [type, msg] array; there is one handler per
	 * type, and a later registration replaces an earlier one.
	 */
	private HashMap<String, MessageCallback> _onmessage;
	private DisconnectCallback _ondisconnect;
	private ErrorCallback _onerror;

	public NordaliaClient(){
		this(null);
	}
	/**
	 * Dev configuration with default ports 1094 and 8000; passing null gives the production
	 * configuration.
	 */
	public NordaliaClient(String devServer){
		this(devServer, 1094, 8000);
	}

	public NordaliaClient(String devServer, int gmgPort, int apiPort){

		this.readState = 1;
		this.readBuffer = new StringBuilder();
		this.readRecvLen = 0;
		this.isDev = false;
		this.logMsg = false;
		this.isRoomSess = 0;

		this.gmgPort  = 1094;
		String server = "www.nordalia.com";
		String defApiPort = "";
		String scheme = "https://";
		if (devServer != null){
			this.gmgPort = gmgPort;
			defApiPort = ":" + apiPort;
			this.isDev = true;
			this.logMsg = true;
			server = devServer;
			scheme = "http://";
		}

		SERVER = server;
		authKey = "";

		AUTH_CONNECT_ROOM = scheme + server + defApiPort + "/auth/connect_room/";
		AUTH_CREATE_CONNECT_SESSION = scheme + server +defApiPort +  "/auth/create_connect_session/";
		AUTH_CONNECT_SESSION = scheme + server + defApiPort +  "/auth/connect_session/";

		this.sessId = 0;

		this._onconnect = null;
		this._onmessage = new HashMap<String, MessageCallback>();
		this._ondisconnect = null;
		this._onerror = null;
	}
	public void disableLogMsg(){
		this.logMsg =false;
	}
	public void enableLogMsg(){
		this.logMsg =true;
	}
	public int getSessId(){
		return this.sessId;
	}
	/**
	 * Runs the auth POST and the socket setup off the calling thread and returns at once, so
	 * failures reach only the error callback. An s value from -1 to -5 maps to an error code; any
	 * other value counts as success, and then ak, gsh and gsp are read, with a missing key giving
	 * API_ERROR.
	 */
	public void connectToRoom(final int id, final String uuid){
		// authenticate over HTTP, then connect to the returned server
		new Thread(){
			@Override
			public void run(){
				String params = "game_id=" + id + "&game_uuid=" + uuid;
				String resp;
				try {
					resp = _make_http_post(NordaliaClient.this.AUTH_CONNECT_ROOM, params);
				} catch (IOException  ex) {
					Log.e("NORDALIA", "http post error",ex);
					_reportError(NordaliaClient.API_ERROR);
					return;
				}

				try{
					JSONObject jo = new JSONObject(resp);

					if (jo.getInt("s") == -1 ){
						_reportError(NordaliaClient.WRONG_APP_UUID);
						return ;
					}
					else if (jo.getInt("s") == -2){
						_reportError(NordaliaClient.APP_ID_AND_UUID_NOT_PROVIDED);
						return ;
					}
					else if (jo.getInt("s") == -3){
						_reportError(NordaliaClient.WRONG_APP_ID);
						return ;
					}
					else if (jo.getInt("s") == -4){
						_reportError(NordaliaClient.LIMITS_REACHED);
						return ;
					}
					else if (jo.getInt("s") == -5){
						_reportError(NordaliaClient.GAMLET_UNDEPLOYED);
						return ;
					}

					// Room connections carry no session, so sessId is reset to 0 and isRoomSess 1
					// selects the room frame types.
					NordaliaClient.this.authKey = jo.getString("ak");
					NordaliaClient.this.isRoomSess = 1;
					NordaliaClient.this.sessId = 0;
					connectRoomSess(_getServer(jo), jo.getString("gsp"));

				} catch (JSONException ex) {
					_reportError(NordaliaClient.API_ERROR);
				}
			}
		}.start();

	}
	/**
	 * Same flow as connectToRoom but against the create endpoint; the response must also carry
	 * sess as a decimal string, which becomes the value returned by getSessId.
	 */
	public void createConnectToSession(final int id, final String uuid){
		// authenticate over HTTP, then connect to the returned server
		new Thread(){
			@Override
			public void run(){
				String params = "game_id=" + id + "&game_uuid=" + uuid;
				String resp;
				try {
					resp = _make_http_post(NordaliaClient.this.AUTH_CREATE_CONNECT_SESSION, params);
				} catch (IOException ex) {
					_reportError(NordaliaClient.API_ERROR);
					return;
				}
				try{
					JSONObject jo = new JSONObject(resp);

					if (jo.getInt("s") == -1 ){
						_reportError(NordaliaClient.WRONG_APP_UUID);
						return ;
					}
					else if (jo.getInt("s") == -2){
						_reportError(NordaliaClient.APP_ID_AND_UUID_NOT_PROVIDED);
						return ;
					}
					else if (jo.getInt("s") == -3){
						_reportError(NordaliaClient.WRONG_APP_ID);
						return ;
					}
					else if (jo.getInt("s") == -4){
						_reportError(NordaliaClient.LIMITS_REACHED);
						return ;
					}
					else if (jo.getInt("s") == -5){
						_reportError(NordaliaClient.GAMLET_UNDEPLOYED);
						return ;
					}
					NordaliaClient.this.authKey = jo.getString("ak");
					NordaliaClient.this.isRoomSess = 2;
					NordaliaClient.this.sessId = Integer.parseInt(jo.getString("sess"));
					connectRoomSess(_getServer(jo), jo.getString("gsp"));

				} catch (JSONException ex) {
					_reportError(NordaliaClient.API_ERROR);
				}
			}
		}.start();
	}
	/**
	 * Joins an existing session by id; the id passed in, not one taken from the response, becomes
	 * sessId.
	 */
	public void connectToSession(final int sessId, final String uuid){
		// authenticate over HTTP, then connect to the returned server
		new Thread(){
			@Override
			public void run(){
				String params = "sess_id=" + sessId + "&game_uuid=" + uuid;
				String resp;
				try {
					resp = _make_http_post(NordaliaClient.this.AUTH_CONNECT_SESSION, params);
				} catch (IOException ex) {
					_reportError(NordaliaClient.API_ERROR);
					return;
				}
				try{
					JSONObject jo = new JSONObject(resp);

					if (jo.getInt("s") == -1 ){
						_reportError(NordaliaClient.WRONG_APP_UUID);
						return ;
					}
					else if (jo.getInt("s") == -2){
						_reportError(NordaliaClient.APP_ID_AND_UUID_NOT_PROVIDED);
						return ;
					}
					else if (jo.getInt("s") == -3){
						_reportError(NordaliaClient.WRONG_APP_ID);
						return ;
					}
					else if (jo.getInt("s") == -4){
						_reportError(NordaliaClient.LIMITS_REACHED);
						return ;
					}
					else if (jo.getInt("s") == -5){
						_reportError(NordaliaClient.GAMLET_UNDEPLOYED);
						return ;
					}
					NordaliaClient.this.authKey = jo.getString("ak");
					NordaliaClient.this.isRoomSess = 2;
					NordaliaClient.this.sessId = sessId;
					connectRoomSess(_getServer(jo), jo.getString("gsp"));

				} catch (JSONException ex) {
					_reportError(NordaliaClient.API_ERROR);
				}
			}
		}.start();
	}
	// api related to connection
	private String _getServer(JSONObject data) throws JSONException{
		// if not dev, use the host returned by the server, but never a loopback address
		String srvr;
		// Only non-dev runs read gsh; in dev the configured host is always used and gsh is
		// ignored.
		if (this.isDev == false){
			srvr = data.getString("gsh");
			if (srvr.equals("127.0.0.1") || srvr.equals("localhost")){
				srvr = "www.nordalia.com";
			}
		}
		else {
			srvr = SERVER;
		}
		return srvr;
	}
	/**
	 * Resets per-connection state on the calling thread before the socket thread starts, so a
	 * reconnect does not inherit a half-read frame or an old selfClose flag.
	 */
	private void connectRoomSess(final String srvr, final String portS){
		this.aboutToDisconnect = false;
		this.selfClose = false;
		this.readState = 1;
		this.readBuffer = new StringBuilder();
		new Thread(){
			@Override
			public void run(){
				try{
					int port = Integer.parseInt(portS);
					InetAddress srvrAddr = InetAddress.getByName(srvr);
					// Blocking DNS lookup and connect; any IOException here or later in the read
					// loop becomes IO_ERROR unless disconnect was called.
					socket = new Socket(srvrAddr, port);
					NordaliaClient.this.sendQueue = new LinkedList<String>();
					// The handshake is queued before the writer thread exists; the queue holds it
					// until the writer starts and finds the queue non-empty.
					connectHandler();
					// open a seperate thread for writing to socket
					new Thread(){
						public void run(){
							boolean isClosed = false;
							OutputStreamWriter os;
							try {
							    os = new OutputStreamWriter(socket.getOutputStream());
							} catch (IOException ex) {
								_reportError(IO_ERROR);
								return ;
							}
							// The empty check and the wait share the sendQueue lock with _send's
							// add and notify, so a frame queued between the check and the wait
							// cannot be missed.
							while (!isClosed){
								synchronized(sendQueue){
									if (sendQueue.isEmpty()){
										try {
											sendQueue.wait();
										} catch (InterruptedException e){}
									}
								}
								// Drains everything queued, taking the lock once per element so
								// that _send is not blocked during socket writes.
								while ( true ){
									String ele;
									synchronized(sendQueue){
										ele = sendQueue.poll();
									}
									if (ele == null){
										break;
									}
									else{
										try{
											os.write(ele);
											os.flush();
										}
										catch (IOException ex){
											isClosed = true;
											break;
										}
									}
								}
							}

						}
					}.start();

					InputStreamReader is = new InputStreamReader(socket.getInputStream());
					char[] bytes = new char[1024];
					int numRead = 0;
					// Each read of up to 1024 chars is passed on as-is, and recvHandler restores
					// the frame boundaries; read returns -1 when the server closes the stream.
					while ( (numRead = is.read(bytes)) >= 0  ){
							recvHandler(new String(bytes,0,numRead));
					}
					// An end of stream not caused by disconnect is reported through the disconnect
					// callback.
					if (selfClose == false){
						closeHandler();
					}

				}
				catch (IOException ex){
					if (selfClose == false){
						_reportError( NordaliaClient.IO_ERROR );
					}
				}
			}
		}.start();
	}
	/**
	 * Queues the handshake frame carrying the auth key, then fires onconnect on the reader thread.
	 * An exception from onconnect is logged and the connection continues, while a JSON failure
	 * skips onconnect silently.
	 */
	private void connectHandler(){
		try{
			String toSend;
			if (this.isRoomSess == 1){
				toSend = "{\"type\":1,\"id\":\"" + this.authKey +"\"}";
			}
			else{
				toSend = "{\"type\":501,\"id\":\"" + this.authKey +"\"}";
			}
			JSONObject jo = new JSONObject(toSend) ;
			jo.put("data","");
			this._send(jo);
			this._debug("connected");
			if (this._onconnect != null){
				try{
					this._onconnect.handle();
				}
				catch (Exception ex){
					Log.e("NORDALIA", "Exception in 'onconnect' handler", ex);
				}
			}
		}catch ( Exception ex){
			return ;
		}
	}
	/**
	 * Consumes a chunk of any length and keeps partial state in readState, readBuffer and
	 * readRecvLen between calls, so a frame may span chunks and one chunk may hold several frames.
	 * For example, chunks 000000 and then 1a{...} first fill 6 header chars, then take 2 more,
	 * parse 0000001a as 26, and read the next 26 chars as the body.
	 */
	private void recvHandler(String str){
		while(str.length() > 0){
			if (this.readState == 1){
				// Takes only as many chars as the 8-char header still lacks; the rest of the chunk
				// is kept for the body.
				if ( str.length() <= 8 - this.readBuffer.length() ){
					this.readBuffer.append(str);
					str = "";
				}
				else{
					int buf_len_now = 8 - this.readBuffer.length();
					this.readBuffer.append( str.substring(0, buf_len_now) );
					str = str.substring(buf_len_now) ;
				}
				if ( this.readBuffer.length() == 8){
					int len;
					try{
						// Parsed as base 16; a non-hex header fails, a value above 7fffffff fails,
						// and a leading minus gives a negative number, and all three lead to the
						// close below.
						len = Integer.parseInt( this.readBuffer.toString(), 16 );
					}catch (NumberFormatException e){
						len = -1;
					}
					this.readBuffer.setLength(0);
					if (len < 0){
						// malformed length header, the stream cannot be resynchronised
						try{
							socket.close();
						}catch (IOException e){}
						return;
					}
					// Falls straight through to state 2 in this same pass, so body chars already
					// in the chunk are read without waiting for another call.
					this.readRecvLen = len;
					this.readState = 2;
				}
			}

			if (this.readState == 2){
				int str_len = str.length();
				// Takes at most the remaining body length; leftover chars belong to the next frame
				// and stay in str for the next loop pass.
				if (this.readRecvLen <= str_len){
					this.readBuffer.append( str.substring(0,this.readRecvLen) );
					str = str.substring( this.readRecvLen );
					this.readRecvLen = 0;
				}
				else{
					this.readBuffer.append( str );
					this.readRecvLen = this.readRecvLen - str.length();
					str = "";
				}

				JSONObject recv_data;
				try{
					// A body is parsed only once it is complete; a header of 00000000 gives an
					// empty body, which fails parsing and is dropped through the JSONException
					// path.
					if ( this.readRecvLen == 0){
						recv_data = new JSONObject( this.readBuffer.toString() );
						// call message handlers
						if ( recv_data.getInt("type") == NordaliaClient.CLIENT_MESSAGE){
							// The data field holds a JSON array encoded as a string: element 0 is
							// the message type and element 1 the payload handed to the handler.
							// Types with no handler are dropped.
							JSONArray msg = new JSONArray( recv_data.getString("data") );
							this._debug("received message [type,msg] - " + recv_data.getString("data") );
							if (this._onmessage.get(msg.getString(0))!= null){
								try{
									this._onmessage.get(msg.getString(0)).handle(msg.get(1));
								}
								catch (Exception e){
									Log.e("NORDALIA", "Exception in 'onmessage' handler of type '" + msg.getString(0) + "'", e);
								}
							}

						}
						else if ( recv_data.getInt("type") == NordaliaClient.CLIENT_DISCONNECT){
							aboutToDisconnect = true;
						}
						else if (  recv_data.getInt("type") == NordaliaClient.CLIENT_SERVER_BUSY || 
								recv_data.getInt("type") == NordaliaClient.CLIENT_SERVER_ERROR || 
								recv_data.getInt("type") == NordaliaClient.CLIENT_IN_DATA_EXCEED ||
								recv_data.getInt("type") == NordaliaClient.CLIENT_OUT_DATA_EXCEED){ 
							try{
								_reportError(recv_data.getInt("type"));
							}catch (Exception e){
								Log.e("NORDALIA", "Exception in 'onerror' handler", e);
							}
						}
						// reset state
						this.readState = 1;
						this.readBuffer.setLength(0);
					}
				}catch (JSONException e){
					// bad message, ignored
					this.readState = 1;
					this.readBuffer.setLength(0);
				}
			}
		}// loop continues while there is data
	}
	/**
	 * Runs on the reader thread when the server ends the stream; exceptions from the handler are
	 * logged, not rethrown.
	 */
	private void closeHandler(){
		this._debug("connection closed");
		if (this._ondisconnect != null){
			try{
				this._ondisconnect.handle();
			}
			catch (Exception e){
				Log.e("NORDALIA", "Exception in 'ondisconnect' handler", e);
			}
		}
	}
	/**
	 * Called from the auth threads, the reader thread and recvHandler, so the error callback runs
	 * on whichever background thread hit the error.
	 */
	private void _reportError(int errno){
		if (this.isDev){
			Log.e("NORDALIA", "nordalia error: " + errno );
		}
		if (this._onerror != null){
			try{
				this._onerror.handle(errno);
			}
			catch (Exception ex){
				Log.e("NORDALIA", "Exception in 'onerror' handler", ex);
			}
		}
		else if (this.isDev){
			Log.e("NORDALIA", "  ... implement 'onerror' to catch this error");
		}
	}
	private void _debug(String msg){
		if (this.logMsg){
			Log.d("NORDALIA", msg);
		}
	}

	/**
	 * Wraps [typ, data] in a JSON array, serialises it to a string and places that string in the
	 * data field of a type 2 frame for rooms or a type 502 frame for sessions, mirroring what
	 * recvHandler unpacks. For example, send("move", 3) queues a frame whose data is the string
	 * ["move",3].
	 */
	public void send( String typ, Object data) throws JSONException{
		JSONArray type_msg = new JSONArray();
		type_msg.put(typ);
		type_msg.put(data);
		_debug("sending message [type,msg] - " + type_msg.toString());
		JSONObject jmsg ;
		if (this.isRoomSess == 1){
			jmsg = new JSONObject("{type:2}");
		}
		else{
			jmsg = new JSONObject("{type:502}");
		}
		jmsg.put("data",type_msg.toString());
		this._send(jmsg);
	}
	/**
	 * selfClose is set first so that the reader thread, which sees end of stream or an exception
	 * once the socket closes, reports neither a disconnect nor an error.
	 */
	public void disconnect(){
		this._debug("connection to close");
		this.selfClose = true;
		try {
			this.socket.shutdownInput();
			this.socket.shutdownOutput();
			socket.close();
		} catch (IOException e) {
		}
	}
	/**
	 * Frames the JSON text with its length in chars as lowercase hex digits, zero-padded on the
	 * left to 8: a 26-char message gives 1a, padded with six zeros to 0000001a. The frame is only
	 * queued and the writer woken; nothing is written on this thread.
	 */
	private void _send(JSONObject jmsg){
		String msg = jmsg.toString();
		StringBuilder temp = new StringBuilder();
		int pad = 8 - Integer.toHexString(msg.length()).length();
		for (int i = 0;i<pad;i++){
			temp.append("0");
		}
		temp.append(Integer.toHexString(msg.length())).append(msg);
		synchronized(sendQueue){
			sendQueue.add(temp.toString());
			sendQueue.notify();
		}
	}

	public void onconnect(ConnectCallback ccb){
		this._onconnect = ccb;
	}
	/**
	 * Registering null for a type stores it, and recvHandler then treats that type as having no
	 * handler.
	 */
	public void onmessage(String typ, MessageCallback mcb){
		this._onmessage.put(typ,mcb);
	}
	public void ondisconnect(DisconnectCallback dcb){
		this._ondisconnect = dcb;
	}
	public void onerror(ErrorCallback ecb){
		this._onerror = ecb;
	}

	/**
	 * Sends params as a url-encoded form body and returns the response lines joined with no
	 * separators. HttpURLConnection throws IOException on an error status when the input stream is
	 * read, so callers report those cases as API_ERROR.
	 */
	private String _make_http_post(String url, String params) throws IOException{
		OutputStream os  = null;
		InputStream is = null;
		HttpURLConnection httpConn = null;
		try{
			URL u = new URL(url);
			httpConn = (HttpURLConnection) u.openConnection(); 
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");

			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			os = httpConn.getOutputStream();
			os.write(params.getBytes());
			is = httpConn.getInputStream();


			BufferedReader b = new BufferedReader(new InputStreamReader(is));
			StringBuilder resp =  new StringBuilder();
			String line = "";
			while ((line = b.readLine()) != null) {
				  resp.append(line);
				}
			return resp.toString();
		}finally{
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {}
			}
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {}
			}
			if (httpConn != null){
				try{httpConn.disconnect();}catch (Exception ex){}
			}
		}
	}

}
