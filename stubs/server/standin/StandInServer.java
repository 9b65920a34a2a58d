package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the messaging gateway and the IM networks behind it, which cannot be had. It is a small working
 * replacement that runs on 127.0.0.1 only and speaks the gateway's wire protocol as the client implies it:
 * frames, the RSA/AES key exchange, the auth login (240/241/247/242) and the relay
 * login (244), socket mode, HTTP mode (POSTs through the JVM's http proxy, sessions by path), the CONNECT tunnel and
 * uploads. Behind the gateway is one small in-memory IM network: accounts register on first sign-in, and the server
 * keeps rosters, ignore lists, offline messages, presence, add requests, conferences and avatars for the packets the
 * client sends. It also serves the theme list and themes (stubs/server/themes) as packets 64/65, language packs
 * (stubs/server/lang) and uploaded files over HTTP. Nothing is stored on disk.
 *
 * Run: {@code java stubs/server/standin/StandInServer.java [socketPort [httpPort [dataDir]]]} (defaults 6652, 8080,
 * stubs/server; also -Dstandin.socketPort, -Dstandin.httpPort, -Dstandin.dir). Tests: {@link #start(int, int)},
 * {@link #kick(String)}, {@link #stop()}. Every connection, login and packet is logged to stdout. The client's JVM
 * reaches it with -Djdk.net.hosts.file=stubs/server/hosts (sockets) and -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=httpPort (http://); the HTTP port is also the CONNECT proxy of connType 2.
 */
public final class StandInServer {
	public static final int DEFAULT_SOCKET_PORT = 6652, DEFAULT_HTTP_PORT = 8080;
	/** HTTP sessions without a POST for this long are closed (the client's goodbye never arrives on JSE). */
	static final long HTTP_IDLE_MS = 60000;
	/** Feature masks of packet 30, one per service: every feature on. */
	static final String ALL_FEATURES = String.valueOf(0xfffff);
	static final byte[] NONE = new byte[0];

	private final int socketPortWanted, httpPortWanted;
	private final File dir;
	private final SecureRandom random = new SecureRandom();
	private final BigInteger modulus, privateExponent;
	private ServerSocket socketServer, httpServer;
	private volatile boolean running;
	private int linkCount;

	// Gateway and network state, guarded by this.
	private final Map<String, String> gatewayUsers = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, HttpLink> httpSessions = new HashMap<String, HttpLink>();
	private final Set<Link> links = new HashSet<Link>();
	private final List<StoredFile> files = new ArrayList<StoredFile>();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Set<User>> conferences = new HashMap<String, Set<User>>();

	public StandInServer(int socketPort, int httpPort, File dataDir) {
		this.socketPortWanted = socketPort;
		this.httpPortWanted = httpPort;
		this.dir = dataDir;
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4), random);
			java.security.KeyPair kp = g.generateKeyPair();
			modulus = ((RSAPublicKey) kp.getPublic()).getModulus();
			privateExponent = ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts a server with the data directory of -Dstandin.dir (default stubs/server); a port of 0 picks a free one. */
	public static StandInServer start(int socketPort, int httpPort) throws IOException {
		StandInServer s = new StandInServer(socketPort, httpPort, new File(System.getProperty("standin.dir", "stubs/server")));
		s.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int sp = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.socketPort", DEFAULT_SOCKET_PORT);
		int hp = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("standin.httpPort", DEFAULT_HTTP_PORT);
		File d = new File(args.length > 2 ? args[2] : System.getProperty("standin.dir", "stubs/server"));
		new StandInServer(sp, hp, d).start();
		Thread.currentThread().join();
	}

	/** Binds both ports on 127.0.0.1 and starts accepting. */
	public synchronized void start() throws IOException {
		socketServer = listen(socketPortWanted);
		httpServer = listen(httpPortWanted);
		running = true;
		thread("accept-socket", new Runnable() { public void run() { acceptLoop(socketServer, false); } });
		thread("accept-http", new Runnable() { public void run() { acceptLoop(httpServer, true); } });
		thread("http-reaper", new Runnable() { public void run() { reapLoop(); } });
		log("server", "listening: socket 127.0.0.1:" + getSocketPort() + ", http/proxy 127.0.0.1:" + getHttpPort()
				+ ", data " + dir.getAbsolutePath());
	}

	/** Closes the ports and every open connection. */
	public void stop() {
		List<Link> open;
		synchronized (this) {
			running = false;
			closeQuietly(socketServer);
			closeQuietly(httpServer);
			open = new ArrayList<Link>(links);
		}
		for (Link l : open) {
			l.close();
		}
		log("server", "stopped");
	}

	public int getSocketPort() {
		return socketServer.getLocalPort();
	}

	public int getHttpPort() {
		return httpServer.getLocalPort();
	}

	/** Signs a signed-in IM account out from the server side: the client gets packet 31. False if it was not signed in. */
	public synchronized boolean kick(String name) {
		User u = users.get(name);
		if (u == null || u.link == null) {
			return false;
		}
		log(u.link.name, "kick " + name);
		signOut(u, true);
		return true;
	}

	/** Whether the IM account is signed in now. */
	public synchronized boolean isSignedIn(String name) {
		User u = users.get(name);
		return u != null && u.link != null;
	}

	/** A copy of the account's roster: group -> (buddy -> display name), in order. */
	public synchronized Map<String, Map<String, String>> getRoster(String name) {
		Map<String, Map<String, String>> r = new LinkedHashMap<String, Map<String, String>>();
		User u = users.get(name);
		if (u != null) {
			for (Map.Entry<String, LinkedHashMap<String, String>> g : u.groups.entrySet()) {
				r.put(g.getKey(), new LinkedHashMap<String, String>(g.getValue()));
			}
		}
		return r;
	}

	/** A copy of the account's ignore list. */
	public synchronized List<String> getIgnoreList(String name) {
		User u = users.get(name);
		return u == null ? new ArrayList<String>() : new ArrayList<String>(u.ignored);
	}

	/** Makes two accounts buddies as an accepted add request does (buddy in user's group, user in buddy's first group). */
	public synchronized void addBuddy(String user, String group, String buddy) {
		accept(user(user), group, user(buddy));
	}

	// ---------------------------------------------------------------------------------------------------------
	// Sockets and threads

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		return s;
	}

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, "standin-" + name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop(ServerSocket server, final boolean http) {
		while (running) {
			try {
				final Socket s = server.accept();
				s.setTcpNoDelay(true);
				thread(http ? "http" : "socket", new Runnable() {
					public void run() {
						if (http) {
							serveHttp(s);
						} else {
							new SocketLink("sock#" + nextId(), s, null).run();
						}
					}
				});
			} catch (IOException e) {
				if (running) {
					log("server", "accept failed: " + e);
				}
			}
		}
	}

	private void reapLoop() {
		while (running) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			List<HttpLink> idle = new ArrayList<HttpLink>();
			synchronized (this) {
				for (HttpLink l : httpSessions.values()) {
					if (System.currentTimeMillis() - l.lastSeen > HTTP_IDLE_MS) {
						idle.add(l);
					}
				}
			}
			for (HttpLink l : idle) {
				log(l.name, "idle, session expired");
				l.close();
			}
		}
	}

	synchronized int nextId() {
		return ++linkCount;
	}

	// ---------------------------------------------------------------------------------------------------------
	// Links: the gateway side of one client connection

	/**
	 * One client link to the gateway: a socket (direct or through a CONNECT tunnel), an HTTP session, or an upload.
	 * It runs the key exchange and the logins, and holds the IM accounts signed in through it.
	 */
	abstract class Link {
		final String name;
		private byte[] nonce, key;
		/** The gateway user, once the relay login (244) succeeded. */
		String gatewayUser;
		/** Account id (service<<4 | index) -> the IM account signed in with it. */
		final Map<Integer, User> accounts = new LinkedHashMap<Integer, User>();
		int statusCode;
		String statusText = "";
		/** Upload in progress: the gateway user, the file name, the bytes so far. */
		String uploader, uploadName;
		ByteArrayOutputStream upload;
		private boolean closed;

		Link(String name) {
			this.name = name;
			synchronized (StandInServer.this) {
				links.add(this);
			}
		}

		/** Writes (socket) or queues (HTTP) one frame: cmd, int32 length, payload. */
		abstract void frame(int cmd, byte[] payload) throws IOException;

		/** The relay host given in the 242 reply for this kind of link. */
		abstract String relayHost();

		void shut() {
		}

		/** Frames 32 (modulus) and 33 (nonce). 16 bytes of nonce, so the client adds 16 of its own, sent by RSA in 38. */
		void hello() throws IOException {
			frame(32, modulus.toByteArray());
			nonce = new byte[16];
			random.nextBytes(nonce);
			frame(33, nonce);
		}

		/** Sends one packet, AES-encrypted once the session key is known. */
		void send(int type, int target, byte[] body) {
			byte[] p = new byte[body.length + 2];
			p[0] = (byte) type;
			p[1] = (byte) target;
			System.arraycopy(body, 0, p, 2, body.length);
			log(name, "-> " + describe(OUT, type, target, body, false));
			try {
				if (key == null) {
					frame(0, p);
				} else {
					frame(1, aes(true, key, pad(p)));
				}
			} catch (IOException e) {
				log(name, "write failed: " + e);
				close();
			}
		}

		void onFrame(int cmd, byte[] data) throws IOException {
			switch (cmd) {
			case 0x00:
				onPacket(data, data.length, false);
				break;
			case 0x01: {
				if (key == null || data.length == 0 || data.length % 16 != 0) {
					throw new IOException("bad encrypted frame");
				}
				byte[] p = aes(false, key, data);
				onPacket(p, p.length - (p[p.length - 1] & 0xff), true);
				break;
			}
			case 38: {
				byte[] k = new BigInteger(1, data).modPow(privateExponent, modulus).toByteArray();
				byte[] k32 = new byte[32];
				int n = Math.min(k.length, 32);
				System.arraycopy(k, k.length - n, k32, 32 - n, n);
				if (nonce == null || !Arrays.equals(Arrays.copyOf(k32, nonce.length), nonce)) {
					throw new IOException("session key does not start with the nonce");
				}
				key = k32;
				log(name, "<- session key (RSA), AES-256 on");
				break;
			}
			case 0xF0: // keep-alive ping
			case 0xFE: // end of this POST
				break;
			case 0xFF:
				log(name, "<- goodbye");
				close();
				break;
			default:
				log(name, "<- frame " + cmd + " ignored (" + data.length + " bytes)");
			}
		}

		private void onPacket(byte[] p, int n, boolean encrypted) {
			if (n < 2 || n > p.length) {
				log(name, "<- bad packet length " + n);
				return;
			}
			int type = p[0] & 0xff, target = p[1] & 0xff;
			byte[] body = Arrays.copyOfRange(p, 2, n);
			log(name, "<- " + describe(IN, type, target, body, encrypted));
			synchronized (StandInServer.this) {
				try {
					handle(this, type, target, body, encrypted);
				} catch (RuntimeException e) {
					log(name, "bad packet " + type + ": " + e);
				}
			}
		}

		/** Ends the link; its IM accounts are signed out. */
		void close() {
			synchronized (StandInServer.this) {
				if (closed) {
					return;
				}
				closed = true;
				links.remove(this);
				for (User u : new ArrayList<User>(accounts.values())) {
					signOut(u, false);
				}
			}
			shut();
			log(name, "closed");
		}
	}

	/** A socket link: the client's socket mode (port 6652), or a CONNECT tunnel on the HTTP port (connType 2). */
	final class SocketLink extends Link implements Runnable {
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;

		SocketLink(String name, Socket socket, InputStream in) {
			super(name);
			this.socket = socket;
			try {
				this.in = new DataInputStream(in != null ? in : new BufferedInputStream(socket.getInputStream()));
				this.out = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		String relayHost() {
			return "127.0.0.1";
		}

		void frame(int cmd, byte[] payload) throws IOException {
			synchronized (out) {
				out.write(cmd);
				out.writeInt(payload.length);
				out.write(payload);
				out.flush();
			}
		}

		/** Sends 32 and 33 at once (the client sends nothing before it has a key), then reads frames until EOF. */
		public void run() {
			log(name, "open from " + socket.getRemoteSocketAddress());
			try {
				hello();
				while (true) {
					int cmd = in.read();
					if (cmd < 0) {
						break;
					}
					int len = in.readInt();
					if (len < 0 || len > 64 << 20) {
						throw new IOException("bad frame length " + len);
					}
					byte[] data = new byte[len];
					in.readFully(data);
					onFrame(cmd, data);
				}
			} catch (EOFException e) {
				// closed by the client
			} catch (IOException e) {
				if (running) {
					log(name, "error: " + e.getMessage());
				}
			} finally {
				close();
			}
		}

		void shut() {
			closeQuietly(socket);
		}
	}

	/** An HTTP-mode session (connType 1): frames arrive in POST bodies and leave in the responses. */
	final class HttpLink extends Link {
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		final String path;
		volatile long lastSeen = System.currentTimeMillis();

		HttpLink(String name, String path) {
			super(name);
			this.path = path;
		}

		String relayHost() {
			return "127.0.0.1:" + getHttpPort();
		}

		void frame(int cmd, byte[] payload) {
			synchronized (pending) {
				pending.write(cmd);
				pending.write(payload.length >>> 24);
				pending.write(payload.length >>> 16);
				pending.write(payload.length >>> 8);
				pending.write(payload.length);
				pending.write(payload, 0, payload.length);
			}
		}

		byte[] drain() {
			synchronized (pending) {
				byte[] b = pending.toByteArray();
				pending.reset();
				return b;
			}
		}

		void shut() {
			synchronized (StandInServer.this) {
				if (path != null) {
					httpSessions.remove(path);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// The HTTP port: HTTP-mode POSTs, uploads by POST, GET of files and language packs, CONNECT tunnels

	private void serveHttp(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String request = readLine(in);
			if (request == null) {
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
				int c = h.indexOf(':');
				if (c > 0) {
					headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
				}
			}
			String[] parts = request.split(" ");
			String method = parts[0], target = parts.length > 1 ? parts[1] : "/";
			if (method.equals("CONNECT")) {
				String name = "tunnel#" + nextId();
				log(name, "CONNECT " + target);
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				new SocketLink(name, s, in).run();
				return;
			}
			String path = target;
			if (path.startsWith("http://")) {
				int slash = path.indexOf('/', 7);
				path = slash < 0 ? "/" : path.substring(slash);
			}
			byte[] body = readBody(in, headers);
			if (method.equals("POST")) {
				respond(out, 200, "application/octet-stream", post(path, body));
			} else if (method.equals("GET")) {
				get(out, target, path);
			} else {
				respond(out, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.US_ASCII));
			}
		} catch (IOException e) {
			log("http", "error: " + e.getMessage());
		} finally {
			closeQuietly(s);
		}
	}

	/** One POST round trip: "/" opens a session (253 path, 32, 33) or carries an upload; "/path" continues a session. */
	private byte[] post(String path, byte[] body) throws IOException {
		HttpLink l;
		if (path.equals("/") || path.length() == 0) {
			boolean upload = body.length > 5 && body[0] == 0 && (body[5] & 0xff) == 244;
			int id = nextId();
			if (upload) {
				l = new HttpLink("upload#" + id, null);
				log(l.name, "POST upload");
			} else {
				l = new HttpLink("http#" + id, "s" + id + Long.toHexString(random.nextLong() & 0xffffffL));
				synchronized (this) {
					httpSessions.put(l.path, l);
				}
				log(l.name, "new HTTP session /" + l.path);
				l.frame(253, l.path.getBytes(StandardCharsets.US_ASCII));
				l.hello();
			}
		} else {
			synchronized (this) {
				l = httpSessions.get(path.substring(1));
			}
			if (l == null) {
				log("http", "POST " + path + ": no such session, sending 255");
				return new byte[] { (byte) 0xff, 0, 0, 0, 0 };
			}
			l.lastSeen = System.currentTimeMillis();
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		try {
			while (in.available() > 0) {
				int cmd = in.read();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				l.onFrame(cmd, data);
			}
		} catch (IOException e) {
			log(l.name, "error: " + e.getMessage());
			l.close();
		}
		if (l.path == null) {
			l.close();
		}
		return l.drain();
	}

	/** GET: an uploaded file (/upload/id/name) or a language pack (/files/langPacks/v.../labels_xx.pak). */
	private void get(OutputStream out, String target, String path) throws IOException {
		String file = path.substring(path.lastIndexOf('/') + 1);
		byte[] data = null;
		String type = "application/octet-stream";
		if (path.startsWith("/upload/")) {
			String[] p = path.split("/");
			synchronized (this) {
				try {
					StoredFile f = files.get(Integer.parseInt(p[2]));
					data = f.data;
					type = contentType(f.name);
				} catch (RuntimeException e) {
					data = null;
				}
			}
		} else if (path.startsWith("/files/langPacks/") && file.matches("[A-Za-z0-9_.-]+\\.pak")) {
			File f = new File(new File(dir, "lang"), file);
			data = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		log("http", "GET " + target + " -> " + (data == null ? "404" : "200, " + data.length + " bytes"));
		if (data == null) {
			respond(out, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII));
		} else {
			respond(out, 200, type, data);
		}
	}

	private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
		String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Method Not Allowed";
		out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return sb.length() == 0 ? null : sb.toString();
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataInputStream d = new DataInputStream(in);
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
				byte[] chunk = new byte[n];
				d.readFully(chunk);
				b.write(chunk);
			}
			readLine(in);
		} else if (headers.containsKey("content-length")) {
			byte[] all = new byte[Integer.parseInt(headers.get("content-length"))];
			d.readFully(all);
			b.write(all);
		}
		return b.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------------------
	// The gateway and the IM network (all under the server's lock)

	/** One IM account of the in-memory network. */
	static final class User {
		final String name;
		/** Null until the first sign-in registers the account. */
		String secret;
		Link link;
		int acct;
		/** Presence: 0 available, 1 offline/invisible, 2 busy, 3 away. */
		int state = 1;
		String statusText = "";
		/** Group -> (buddy -> display name). */
		final LinkedHashMap<String, LinkedHashMap<String, String>> groups = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		final LinkedHashSet<String> ignored = new LinkedHashSet<String>();
		/** Kept while offline: {from, time ms, text}. */
		final List<String[]> offline = new ArrayList<String[]>();
		/** Add requests waiting for this user's answer: requester -> the requester's group. */
		final LinkedHashMap<String, String> requests = new LinkedHashMap<String, String>();
		byte[] avatar;

		User(String name) {
			this.name = name;
		}

		/** The state others see. */
		int shown() {
			return link == null ? 1 : state;
		}

		boolean hasBuddy(String buddy) {
			for (Map<String, String> g : groups.values()) {
				if (g.containsKey(buddy)) {
					return true;
				}
			}
			return false;
		}

		LinkedHashMap<String, String> group(String g) {
			LinkedHashMap<String, String> m = groups.get(g);
			if (m == null) {
				groups.put(g, m = new LinkedHashMap<String, String>());
			}
			return m;
		}
	}

	/** An upload, served back at /upload/index/name. */
	static final class StoredFile {
		final String owner, name;
		final byte[] data;

		StoredFile(String owner, String name, byte[] data) {
			this.owner = owner;
			this.name = name;
			this.data = data;
		}
	}

	private User user(String name) {
		User u = users.get(name);
		if (u == null) {
			users.put(name, u = new User(name));
		}
		return u;
	}

	private static void push(User to, int type, Object... fields) {
		if (to.link != null) {
			to.link.send(type, to.acct, list(fields));
		}
	}

	private void handle(Link l, int type, int target, byte[] body, boolean encrypted) {
		String[] f = fields(body);
		switch (type) {
		case 240: case 241: case 247: // platform, version, screen metrics: logged only
			return;
		case 242:
			login(l, f[0], f.length > 1 ? f[1] : "");
			return;
		case 244:
			if (encrypted) {
				relayLogin(l, utf8(body));
			} else {
				l.uploader = tokens.get(new String(body, StandardCharsets.ISO_8859_1));
				if (l.uploader == null) {
					log(l.name, "upload with an unknown token refused");
					l.close();
				}
			}
			return;
		case 32: case 33: case 34:
			if (l.uploader != null) {
				upload(l, type, body);
			}
			return;
		case 63: // the client's echo
		case 255: // the client's goodbye on Disconnect and Exit: it closes the link next
			return;
		}
		if (l.gatewayUser == null) {
			log(l.name, "ignored: not logged in to the gateway");
			if (type == 0 || type == 1) {
				l.send(0, target, utf8("Not logged in."));
			}
			return;
		}
		switch (type) {
		case 0: case 1:
			signIn(l, target, f[0], f.length > 1 ? f[1] : "", type == 1);
			return;
		case 15:
			setAvatar(l, utf8(body));
			return;
		case 21:
			l.statusCode = Integer.parseInt(f[0]);
			l.statusText = f.length > 1 ? f[1] : "";
			for (User u : l.accounts.values()) {
				u.state = l.statusCode >= 0 && l.statusCode <= 3 ? l.statusCode : 0;
				u.statusText = l.statusText;
				announce(u);
			}
			return;
		case 64: {
			List<String> names = themes();
			List<Object> items = new ArrayList<Object>();
			items.add(names.size());
			for (String n : names) {
				items.add(n);
				items.add(n);
			}
			l.send(64, 255, list(items.toArray()));
			return;
		}
		case 65: {
			String n = new String(body, StandardCharsets.ISO_8859_1);
			byte[] theme = null;
			if (themes().contains(n)) {
				try {
					theme = Files.readAllBytes(new File(new File(dir, "themes"), n + ".shtheme").toPath());
				} catch (IOException e) {
					theme = null;
				}
			}
			if (theme == null) {
				l.send(254, 255, utf8("No such theme: " + n));
			} else {
				l.send(65, 255, theme);
			}
			return;
		}
		}
		User me = l.accounts.get(target);
		if (me == null) {
			log(l.name, "ignored: account " + hex(target) + " is not signed in");
			return;
		}
		switch (type) {
		case 31:
			signOut(me, false);
			break;
		case 3:
			message(me, f[0], f[1]);
			break;
		case 5: { // group message: to every buddy of the group
			Map<String, String> g = me.groups.get(f[0]);
			if (g != null) {
				for (String b : new ArrayList<String>(g.keySet())) {
					message(me, b, f[1]);
				}
			}
			break;
		}
		case 6:
			message(me, utf8(body), null);
			break;
		case 7: { // a chat was (re)opened: its buddy's status text, if any
			User b = users.get(utf8(body));
			if (b != null && b.shown() != 1 && b.statusText.length() > 0) {
				push(me, 7, utf8(body), b.statusText);
			}
			break;
		}
		case 10:
			addRequest(me, f[0], f.length > 1 && f[1].length() > 0 ? f[1] : firstGroup(me));
			break;
		case 11: {
			String group = me.requests.remove(f[0]);
			User r = user(f[0]);
			if (group == null) {
				log(l.name, "no add request from " + f[0]);
			} else if ("0".equals(f[1])) {
				accept(r, group, me);
			} else {
				push(r, 11, "1", me.name);
			}
			break;
		}
		case 12:
			for (Map<String, String> g : me.groups.values()) {
				g.remove(f[0]);
			}
			break;
		case 13:
			me.groups.remove(utf8(body));
			break;
		case 19:
			renameGroup(me, f[0], f[1]);
			break;
		case 20: {
			String alias = null;
			for (Map<String, String> g : me.groups.values()) {
				String a = g.remove(f[0]);
				alias = a != null ? a : alias;
			}
			me.group(f[2]).put(f[0], alias != null ? alias : f[0]);
			break;
		}
		case 25:
			for (Map<String, String> g : me.groups.values()) {
				if (g.containsKey(f[0])) {
					g.put(f[0], f[1]);
				}
			}
			break;
		case 23:
			me.ignored.add(utf8(body));
			break;
		case 24:
			me.ignored.remove(utf8(body));
			break;
		case 14: {
			User b = users.get(f[0]);
			byte[] png = b == null || b.avatar == null ? null : scaledPng(b.avatar, Integer.parseInt(f[2]), Integer.parseInt(f[3]));
			if (png == null) {
				log(l.name, "no avatar for " + f[0]);
			} else {
				byte[] name = list(f[0]);
				byte[] p = Arrays.copyOf(name, name.length + png.length);
				System.arraycopy(png, 0, p, name.length, png.length);
				l.send(14, target, p);
			}
			break;
		}
		case 84: { // invite f[1] to conference f[0]
			Set<User> m = conferences.get(f[0]);
			if (m == null) {
				conferences.put(f[0], m = new LinkedHashSet<User>());
			}
			m.add(me);
			User b = users.get(f[1]);
			if (b == null || b.link == null) {
				push(me, 82, f[0], f[1], "is offline");
			} else {
				push(b, 84, f[0], me.name, "Join my conference");
			}
			break;
		}
		case 82: { // answer to an invitation: conf, inviter, answer (0 = join)
			Set<User> m = conferences.get(f[0]);
			if (m == null) {
				break;
			}
			if (!"0".equals(f[2])) {
				User inviter = users.get(f[1]);
				if (inviter != null) {
					push(inviter, 82, f[0], me.name, "declined");
				}
			} else if (m.add(me)) {
				for (User x : m) {
					if (x != me) {
						push(x, 83, f[0], me.name, 0);
						push(me, 83, f[0], x.name, 0);
					}
				}
			}
			break;
		}
		case 81: {
			Set<User> m = conferences.get(f[0]);
			if (m != null && m.contains(me)) {
				for (User x : m) {
					if (x != me) {
						push(x, 81, f[0], me.name, f[1]);
					}
				}
			}
			break;
		}
		case 85:
			leave(me, utf8(body));
			break;
		default:
			log(l.name, "packet type " + type + " not handled");
		}
	}

	private void login(Link l, String user, String password) {
		String known = gatewayUsers.get(user);
		if (user.length() == 0 || (known != null && !known.equals(password))) {
			log(l.name, "login " + user + " refused");
			l.send(242, 255, utf8("Wrong user name or password."));
			return;
		}
		if (known == null) {
			gatewayUsers.put(user, password);
		}
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		tokens.put(token, user);
		log(l.name, "login " + user + (known == null ? " (new)" : "") + ": token " + token + ", relay " + l.relayHost());
		l.send(242, 255, list(token, l.relayHost()));
	}

	private void relayLogin(Link l, String token) {
		l.gatewayUser = tokens.get(token);
		log(l.name, "relay login " + (l.gatewayUser == null ? "refused" : "as " + l.gatewayUser));
		l.send(244, 0, l.gatewayUser == null ? utf8("Session expired, please log in again.") : NONE);
	}

	private void upload(Link l, int type, byte[] body) {
		if (type == 32) {
			l.uploadName = utf8(body);
			l.upload = new ByteArrayOutputStream();
		} else if (type == 33 && l.upload != null) {
			l.upload.write(body, 0, body.length);
		} else if (type == 34 && l.upload != null) {
			files.add(new StoredFile(l.uploader, l.uploadName, l.upload.toByteArray()));
			String url;
			try {
				url = "http://127.0.0.1:" + getHttpPort() + "/upload/" + (files.size() - 1) + "/"
						+ URLEncoder.encode(l.uploadName, "UTF-8").replace("+", "%20");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			log(l.name, "stored " + l.uploadName + " (" + l.upload.size() + " bytes) at " + url);
			l.upload = null;
			l.send(35, 0, utf8(url));
		}
	}

	/** Sign-in of an IM account: registers it the first time; then flags, roster, ignore list, result, offline messages, presences. */
	private void signIn(Link l, int acct, String name, String secret, boolean invisible) {
		if (name.length() == 0) {
			l.send(0, acct, utf8("Enter a user name."));
			return;
		}
		User u = user(name);
		if (u.secret != null && !u.secret.equals(secret)) {
			log(l.name, "sign-in " + name + " refused: wrong password");
			l.send(0, acct, utf8("Wrong password for " + name + "."));
			return;
		}
		log(l.name, "sign-in " + name + " as account " + hex(acct) + (u.secret == null ? " (registered)" : ""));
		if (u.secret == null && u.groups.isEmpty()) {
			u.group(firstGroup(u)); // a new account starts with an empty default group, as on the real networks
		}
		u.secret = secret;
		User old = l.accounts.get(acct);
		if (old != null && old != u) {
			signOut(old, false);
		}
		if (u.link != null && (u.link != l || u.acct != acct)) {
			signOut(u, true);
		}
		u.link = l;
		u.acct = acct;
		l.accounts.put(acct, u);
		u.state = invisible ? 1 : l.statusCode >= 0 && l.statusCode <= 3 ? l.statusCode : 0;
		u.statusText = l.statusText;
		push(u, 30, ALL_FEATURES, ALL_FEATURES, ALL_FEATURES, ALL_FEATURES, ALL_FEATURES, ALL_FEATURES);
		for (Map.Entry<String, LinkedHashMap<String, String>> g : u.groups.entrySet()) {
			List<Object> items = new ArrayList<Object>();
			items.add(g.getKey());
			items.add(g.getValue().size());
			for (Map.Entry<String, String> b : g.getValue().entrySet()) {
				items.add(b.getKey());
				items.add(b.getValue());
				items.add(users.containsKey(b.getKey()) ? users.get(b.getKey()).shown() : 1);
			}
			push(u, 2, items.toArray());
		}
		List<Object> ignore = new ArrayList<Object>();
		ignore.add(u.ignored.size());
		ignore.addAll(u.ignored);
		push(u, 22, ignore.toArray());
		// The result after the roster: the client lays out its roster once the sign-in returns.
		l.send(0, acct, NONE);
		for (String[] m : u.offline) {
			push(u, 4, (Object[]) m);
		}
		u.offline.clear();
		for (Map<String, String> g : u.groups.values()) {
			for (String b : g.keySet()) {
				User buddy = users.get(b);
				if (buddy != null && buddy.shown() != 1) {
					push(u, 9, b, buddy.shown());
				}
			}
		}
		for (String r : u.requests.keySet()) {
			push(u, 10, r, "Please add me to your list.", r);
		}
		announce(u);
	}

	/** Signs an account out; tell = send it packet 31 (a server-side sign-out). */
	private void signOut(User u, boolean tell) {
		Link l = u.link;
		if (l == null) {
			return;
		}
		if (tell) {
			l.send(31, u.acct, NONE);
		}
		log(l.name, "sign-out " + u.name);
		l.accounts.remove(u.acct);
		u.link = null;
		for (String c : new ArrayList<String>(conferences.keySet())) {
			leave(u, c);
		}
		announce(u);
	}

	/** Presence (9) and status text (7) of u to every signed-in account that has u on its roster. */
	private void announce(User u) {
		for (User p : users.values()) {
			if (p != u && p.link != null && p.hasBuddy(u.name)) {
				push(p, 9, u.name, u.shown());
				if (u.shown() != 1 && u.statusText.length() > 0) {
					push(p, 7, u.name, u.statusText);
				}
			}
		}
	}

	/** A message (3), or a buzz (6) when text is null; kept as an offline message (4) while the peer is away. */
	private void message(User from, String to, String text) {
		User t = user(to);
		if (t.ignored.contains(from.name)) {
			log(from.link.name, "dropped: " + to + " ignores " + from.name);
		} else if (t.link == null) {
			t.offline.add(new String[] { from.name, String.valueOf(System.currentTimeMillis()), text == null ? "BUZZ!!!" : text });
			log(from.link.name, "kept for " + to + " (offline)");
		} else if (text == null) {
			t.link.send(6, t.acct, utf8(from.name));
		} else {
			push(t, 3, from.name, text);
		}
	}

	private void addRequest(User from, String buddy, String group) {
		User t = user(buddy);
		if (t == from || t.ignored.contains(from.name)) {
			log(from.link.name, "add request to " + buddy + " dropped");
		} else if (t.hasBuddy(from.name)) {
			accept(from, group, t); // already authorised by the other side
		} else {
			t.requests.put(from.name, group);
			push(t, 10, from.name, "Please add me to your list.", from.name);
		}
	}

	/** r asked for t in r's group; both sides get the other on their roster, and 11 '0' if signed in. */
	private void accept(User r, String group, User t) {
		if (!r.hasBuddy(t.name)) {
			r.group(group).put(t.name, t.name);
			push(r, 11, "0", group, t.name, t.shown(), t.name);
		}
		if (!t.hasBuddy(r.name)) {
			String g = firstGroup(t);
			t.group(g).put(r.name, r.name);
			push(t, 11, "0", g, r.name, r.shown(), r.name);
		}
	}

	private static String firstGroup(User u) {
		return u.groups.isEmpty() ? "Buddies" : u.groups.keySet().iterator().next();
	}

	private static void renameGroup(User u, String from, String to) {
		if (!u.groups.containsKey(from) || from.equals(to)) {
			return;
		}
		LinkedHashMap<String, LinkedHashMap<String, String>> copy = new LinkedHashMap<String, LinkedHashMap<String, String>>(u.groups);
		u.groups.clear();
		for (Map.Entry<String, LinkedHashMap<String, String>> g : copy.entrySet()) {
			u.group(g.getKey().equals(from) ? to : g.getKey()).putAll(g.getValue());
		}
	}

	private void leave(User u, String conf) {
		Set<User> m = conferences.get(conf);
		if (m == null || !m.remove(u)) {
			return;
		}
		for (User x : m) {
			push(x, 83, conf, u.name, 1);
		}
		if (m.isEmpty()) {
			conferences.remove(conf);
		}
	}

	/** Packet 15: the link's accounts take an uploaded image as their avatar; 16 goes to them and their watchers. */
	private void setAvatar(Link l, String fileName) {
		StoredFile file = null;
		for (StoredFile f : files) {
			if (f.owner.equals(l.gatewayUser) && f.name.equals(fileName)) {
				file = f;
			}
		}
		if (file == null || scaledPng(file.data, 32, 32) == null) {
			log(l.name, "set avatar: " + fileName + (file == null ? " was not uploaded" : " is not an image"));
			return;
		}
		for (User u : l.accounts.values()) {
			u.avatar = file.data;
			for (User p : users.values()) {
				if (p.link != null && (p == u || p.hasBuddy(u.name))) {
					p.link.send(16, p.acct, utf8(u.name));
				}
			}
		}
	}

	private List<String> themes() {
		List<String> names = new ArrayList<String>();
		File[] list = new File(dir, "themes").listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.getName().endsWith(".shtheme")) {
					names.add(f.getName().substring(0, f.getName().length() - 8));
				}
			}
		}
		java.util.Collections.sort(names);
		return names;
	}

	// ---------------------------------------------------------------------------------------------------------
	// Helpers: encodings, crypto, images, logging

	/** A list body: every field UTF-8 and terminated by 0x00. */
	static byte[] list(Object... fields) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object f : fields) {
			byte[] s = utf8(String.valueOf(f));
			b.write(s, 0, s.length);
			b.write(0);
		}
		return b.toByteArray();
	}

	/** The 0x00-terminated fields of a list body (a last field without terminator is kept too). */
	static String[] fields(byte[] body) {
		body = plain(body);
		List<String> r = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= body.length; i++) {
			if (i == body.length ? i > start : body[i] == 0) {
				r.add(new String(body, start, i - start, StandardCharsets.UTF_8));
				start = i + 1;
			}
		}
		return r.isEmpty() ? new String[] { "" } : r.toArray(new String[0]);
	}

	/** The client writes its lists with writeUTF (modified UTF-8), where each 0x00 terminator is C0 80. */
	static byte[] plain(byte[] body) {
		return new String(body, StandardCharsets.ISO_8859_1).replace("\u00c0\u0080", "\0").getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String utf8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Pads to whole blocks with p bytes of value p, p = 1..16 (always present). */
	static byte[] pad(byte[] p) {
		int n = 16 - p.length % 16;
		byte[] r = Arrays.copyOf(p, p.length + n);
		Arrays.fill(r, p.length, r.length, (byte) n);
		return r;
	}

	/** AES-256, ECB, no padding: the client's block cipher, re-initialised per frame. */
	static byte[] aes(boolean encrypt, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The image as a w x h PNG, or null if it is not a readable image. */
	static byte[] scaledPng(byte[] image, int w, int h) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
			if (src == null) {
				return null;
			}
			if (w <= 0 || h <= 0 || w > 1024 || h > 1024) {
				w = src.getWidth();
				h = src.getHeight();
			}
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dst, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".txt") ? "text/plain" : "application/octet-stream";
	}

	static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	static final Map<Integer, String> IN = names("0 sign-in|1 sign-in-invisible|3 message|5 group-message|6 buzz|"
			+ "7 chat-opened|10 add-buddy|11 add-answer|12 remove-buddy|13 delete-group|14 avatar-request|"
			+ "15 set-avatar|19 rename-group|20 move-buddy|21 status|23 ignore-add|24 ignore-remove|25 rename-buddy|"
			+ "31 sign-out|32 upload-name|33 upload-chunk|34 upload-end|63 echo|64 theme-list|65 theme|81 conf-message|"
			+ "82 conf-answer|84 conf-invite|85 conf-leave|240 platform|241 version|242 login|244 relay-login|247 metrics|255 goodbye");
	static final Map<Integer, String> OUT = names("0 result|2 roster|3 message|4 offline-message|6 buzz|7 status-text|"
			+ "9 presence|10 add-request|11 add-result|14 avatar|16 avatar-changed|22 ignore-list|30 flags|31 signed-out|"
			+ "35 upload-url|64 theme-list|65 theme|81 conf-message|82 conf-notice|83 conf-member|84 conf-invite|"
			+ "242 login|244 relay|254 notice");

	private static Map<Integer, String> names(String table) {
		Map<Integer, String> m = new TreeMap<Integer, String>();
		for (String e : table.split("\\|")) {
			String[] kv = e.split(" ");
			m.put(Integer.valueOf(kv[0]), kv[1]);
		}
		return m;
	}

	/** "type name [target] body", the body's zeros shown as '|', binary bodies as a size, secrets hidden. */
	static String describe(Map<Integer, String> names, int type, int target, byte[] body, boolean encrypted) {
		String name = names.containsKey(type) ? names.get(type) : "?";
		String text;
		if ((names == IN && type == 33) || (names == OUT && (type == 14 || type == 65))) {
			text = body.length + " bytes";
		} else {
			text = utf8(plain(body));
			if (names == IN && (type == 242 || type == 0 || type == 1) && text.indexOf('\0') >= 0) {
				text = text.substring(0, text.indexOf('\0')) + "|***";
			}
			text = text.replace('\0', '|');
			if (text.length() > 100) {
				text = text.substring(0, 100) + "...";
			}
		}
		return type + " " + name + " [" + hex(target) + "]" + (encrypted ? " (enc)" : "") + " " + text;
	}

	static String hex(int b) {
		return String.format("%02x", b & 0xff);
	}

	private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");

	static void log(String who, String msg) {
		synchronized (TIME) {
			System.out.println(TIME.format(new Date()) + " " + who + " " + msg);
		}
	}
}
