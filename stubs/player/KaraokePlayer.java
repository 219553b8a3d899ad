package player;

import static org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the karaoke player, the host program that the app remote-controls and that
 * can't be had here. It answers the app's frames as shared/server-protocol.md describes, from
 * a song list in a data file (see songs.txt for its format).
 *
 * It listens on this machine's loopback address; the port is a setting (0 takes a free one).
 * Each connection runs on its own thread; the queue, the play state, the options and the
 * counters are shared by all connections, "logged in" belongs to one connection.
 *
 * Run: main(port [dataFile [password [version]]]), or from a test: new KaraokePlayer(...),
 * start(), getPort(), stop().
 */
public class KaraokePlayer {

	// The app's command characters, each with the app's own expression (serverpart/).
	/** CheckVersion READ_VERSION. */
	static final String READ_VERSION_COMMAND = unescapeHtml4("&#101;").toString();
	/** Login: this command, then the password. */
	static final String LOGIN_COMMAND = unescapeHtml4("&#104;").toString();
	/** Login LOGIN_STATUS. */
	static final String LOGIN_STATUS_COMMAND = unescapeHtml4("&#105;").toString();
	/** SongsUpdater: the update request, and the mark of each playlist header. */
	static final String GET_SONGS_REQUEST_UNICODE = unescapeHtml4("&#112;").toString();
	/** PlaylistManger GET_PLAYLIST. */
	static final String GET_PLAYLIST_COMMAND = unescapeHtml4("&#113;").toString();
	/** PlaylistManger GET_STATUS, followed by "get". */
	static final String GET_STATUS_COMMAND = unescapeHtml4("&#012;").toString();
	/** PlaylistManger GET_LYRICS: this command, playlist number, SEPARATOR, song number. */
	static final String GET_LYRICS = unescapeHtml4("&#107;").toString();
	/** PlaylistManger and PlayerControl SEPARATOR. */
	static final String SEPARATOR = unescapeHtml4("&#009;").toString();

	static final String PLAY_COMMAND = unescapeHtml4("&#001;").toString();
	static final String STOP_COMMAND = unescapeHtml4("&#002;").toString();
	static final String PAUSE_COMMAND = unescapeHtml4("&#003;").toString();
	static final String PLAY_PLAYLIST_COMMAND = unescapeHtml4("&#004;").toString();
	static final String ADD_TO_PLAYLIST_COMMAND = unescapeHtml4("&#005;").toString();
	static final String CLEAR_PLAYLIST_COMMAND = unescapeHtml4("&#013;").toString();

	static final String SET_VOLUME_COMMAND = unescapeHtml4("&#008;").toString();
	static final String SET_TEMP_COMMAND = unescapeHtml4("&#010;").toString();
	static final String SET_TONE_COMMAND = unescapeHtml4("&#009;").toString();
	static final String AUTO_PAUSE_COMMAND = unescapeHtml4("&#006;").toString();
	static final String AUTO_PLAY_COMMAND = unescapeHtml4("&#007;").toString();
	static final String NEXT_BACK_MELODY_COMMAND = unescapeHtml4("&#019;").toString();
	static final String NEXT_VIDEO_COMMAND = unescapeHtml4("&#018;").toString();

	/** Field divider of the replies: must equal the app's string resource R.string.divider. */
	static final String DIV = "~";
	/** Line end of the replies; the app's println ends its lines with the same. */
	static final String NL = "\n";
	static final String OPEN = "<p>";
	static final String CLOSE = "</p>";
	static final String GET = "get";

	/** Play states, as the status reply gives them; the app takes 4 as playing. */
	public static final int STOPPED = 0;
	public static final int PAUSED = 3;
	public static final int PLAYING = 4;

	public static final String DEFAULT_DATA_FILE = "stubs/player/songs.txt";
	public static final String DEFAULT_PASSWORD = "secret";
	/** The version the app accepts (CheckVersion.SUPPORTED_VERSION). */
	public static final String DEFAULT_VERSION = "0.2";

	record Song(int number, String title, String artist, String backing, String tip, String video,
			List<String> lyrics) {
	}

	record Playlist(int number, String name, List<Song> songs) {
	}

	private final int port;
	private final File dataFile;
	private final String password;
	private final String version;

	private volatile ServerSocket server;
	private Thread accepter;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	// Shared player state, guarded by this.
	private List<Playlist> playlists = List.of();
	private final List<Song> queue = new ArrayList<>();
	private int state = STOPPED;
	private int volume = 40;
	private int temp = 51;
	private int tone = 8;
	private boolean autoPause = false;
	private boolean autoPlay = true;
	private int nextMelodyCount;
	private int nextVideoCount;

	public KaraokePlayer(int port, File dataFile, String password, String version) {
		this.port = port;
		this.dataFile = dataFile;
		this.password = password;
		this.version = version;
	}

	/** Reads the data file, binds the port and starts taking connections. */
	public synchronized void start() throws IOException {
		load();
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server = s;
		accepter = new Thread(() -> accept(s), "player-accept");
		accepter.setDaemon(true);
		accepter.start();
	}

	/**
	 * Closes the server socket and every open connection. It waits for the accepting thread to
	 * leave accept(): until then the port still takes connections.
	 */
	public synchronized void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		try {
			if (accepter != null) {
				accepter.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket c : clients) {
			close(c);
		}
		clients.clear();
	}

	public int getPort() {
		ServerSocket s = server;
		return s != null ? s.getLocalPort() : port;
	}

	/** Song numbers of the queue, head first. */
	public synchronized List<Integer> getQueue() {
		List<Integer> numbers = new ArrayList<>();
		for (Song song : queue) {
			numbers.add(song.number());
		}
		return numbers;
	}

	/** STOPPED, PAUSED or PLAYING. */
	public synchronized int getState() {
		return state;
	}

	public synchronized int getVolume() {
		return volume;
	}

	public synchronized int getTemp() {
		return temp;
	}

	public synchronized int getTone() {
		return tone;
	}

	public synchronized boolean isAutoPause() {
		return autoPause;
	}

	public synchronized boolean isAutoPlay() {
		return autoPlay;
	}

	public synchronized int getNextMelodyCount() {
		return nextMelodyCount;
	}

	public synchronized int getNextVideoCount() {
		return nextVideoCount;
	}

	private void accept(ServerSocket s) {
		while (true) {
			Socket socket;
			try {
				socket = s.accept();
			} catch (IOException e) {
				return; // closed by stop()
			}
			clients.add(socket);
			if (s.isClosed()) {
				close(socket);
			}
			Thread t = new Thread(new Client(socket), "player-client");
			t.setDaemon(true);
			t.start();
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	/**
	 * Reads the data file. Lines: "playlist | number | name", "song | number | title | artist |
	 * backing | tip | video" and "lyric | text"; # starts a comment.
	 */
	private void load() throws IOException {
		List<Playlist> read = new ArrayList<>();
		List<Song> songs = null;
		Song song = null;
		int n = 0;
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			n++;
			if (line.isBlank() || line.strip().startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].strip();
			}
			try {
				if (f[0].equals("playlist") && f.length == 3) {
					songs = new ArrayList<>();
					read.add(new Playlist(Integer.parseInt(f[1]), f[2], songs));
				} else if (f[0].equals("song") && f.length == 7 && songs != null) {
					song = new Song(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], new ArrayList<>());
					songs.add(song);
				} else if (f[0].equals("lyric") && f.length == 2 && song != null) {
					song.lyrics().add(f[1]);
				} else {
					throw new IOException(dataFile + " line " + n + ": not understood");
				}
			} catch (NumberFormatException e) {
				throw new IOException(dataFile + " line " + n + ": not a number", e);
			}
		}
		synchronized (this) {
			playlists = read;
		}
	}

	/** The song with that number in that playlist, or null. */
	private synchronized Song find(String playlistNumber, String songNumber) {
		for (Playlist playlist : playlists) {
			if (String.valueOf(playlist.number()).equals(playlistNumber)) {
				for (Song song : playlist.songs()) {
					if (String.valueOf(song.number()).equals(songNumber)) {
						return song;
					}
				}
			}
		}
		return null;
	}

	/** The song named by "playlist SEPARATOR song [SEPARATOR]", or null. */
	private Song find(String args) {
		String[] f = args.split(SEPARATOR);
		return f.length >= 2 ? find(f[0], f[1]) : null;
	}

	private synchronized String songList() {
		StringBuilder reply = new StringBuilder();
		for (Playlist playlist : playlists) {
			reply.append(OPEN).append(GET_SONGS_REQUEST_UNICODE).append("<").append(playlist.number())
					.append(DIV).append(playlist.name()).append(">").append(NL);
			for (Song s : playlist.songs()) {
				reply.append(s.number()).append(DIV).append(s.title()).append(DIV).append(s.artist())
						.append(DIV).append(s.backing()).append(DIV).append(s.tip());
				if (!s.video().isEmpty()) {
					reply.append(DIV).append(s.video());
				}
				reply.append(NL);
			}
		}
		return reply.append("<end>").append(NL).toString();
	}

	private synchronized String queueList() {
		StringBuilder reply = new StringBuilder();
		for (Song s : queue) {
			reply.append(s.number()).append(DIV).append(s.title()).append(DIV).append(s.artist())
					.append(DIV).append(s.backing().isEmpty() ? "" : "*").append(DIV).append("0")
					.append(DIV).append(s.tip()).append(NL);
		}
		return reply.append(CLOSE).append(NL).toString();
	}

	/**
	 * Answers an options frame: "get" gives the value, anything else sets it. Returns the reply,
	 * or null for a set.
	 */
	private synchronized String option(String command, String value) {
		boolean get = value.equals(GET);
		String current;
		if (command.equals(SET_VOLUME_COMMAND)) {
			volume = get ? volume : level(value, volume);
			current = String.valueOf(volume);
		} else if (command.equals(SET_TEMP_COMMAND)) {
			temp = get ? temp : level(value, temp);
			current = String.valueOf(temp);
		} else if (command.equals(SET_TONE_COMMAND)) {
			tone = get ? tone : level(value, tone);
			current = String.valueOf(tone);
		} else if (command.equals(AUTO_PAUSE_COMMAND)) {
			autoPause = get ? autoPause : value.equals("1");
			current = autoPause ? "1" : "0";
		} else {
			autoPlay = get ? autoPlay : value.equals("1");
			current = autoPlay ? "1" : "0";
		}
		return get ? OPEN + command + current + CLOSE : null;
	}

	private static int level(String value, int old) {
		try {
			return Integer.parseInt(value.strip());
		} catch (NumberFormatException e) {
			return old;
		}
	}

	private synchronized void control(String command, String args) {
		if (command.equals(PLAY_COMMAND) || command.equals(ADD_TO_PLAYLIST_COMMAND)) {
			Song song = find(args);
			if (song == null) {
				return;
			}
			if (command.equals(PLAY_COMMAND)) {
				queue.add(0, song);
				state = PLAYING;
			} else {
				queue.add(song);
			}
		} else if (command.equals(PAUSE_COMMAND)) {
			state = state == PLAYING ? PAUSED : state == PAUSED ? PLAYING : state;
		} else if (command.equals(STOP_COMMAND)) {
			state = STOPPED;
		} else if (command.equals(PLAY_PLAYLIST_COMMAND)) {
			state = PLAYING;
		} else if (command.equals(CLEAR_PLAYLIST_COMMAND)) {
			queue.clear();
		} else if (command.equals(NEXT_BACK_MELODY_COMMAND)) {
			nextMelodyCount++;
		} else if (command.equals(NEXT_VIDEO_COMMAND)) {
			nextVideoCount++;
		}
	}

	private synchronized String status() {
		return OPEN + GET_STATUS_COMMAND + SEPARATOR + state + CLOSE + NL;
	}

	/** One connection: splits what the app sends into frames and answers each. */
	private class Client implements Runnable {
		private final Socket socket;
		private Writer out;
		private boolean loggedIn;
		/** An options reply went out whose line is not ended yet. */
		private boolean lineOpen;

		Client(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try (socket) {
				Reader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
				// A frame starts at OPEN and ends at CLOSE or at the next OPEN.
				StringBuilder text = new StringBuilder();
				boolean inFrame = false;
				int c;
				while ((c = in.read()) != -1) {
					text.append((char) c);
					if (!inFrame) {
						if (endsWith(text, OPEN)) {
							inFrame = true;
							text.setLength(0);
						} else {
							if (endsWith(text, NL) && lineOpen) {
								// the options replies of one request line go out on one line
								lineOpen = false;
								reply(NL);
							}
							// between frames only a coming OPEN matters
							if (text.length() > OPEN.length()) {
								text.delete(0, text.length() - OPEN.length());
							}
						}
					} else if (endsWith(text, CLOSE)) {
						handle(text.substring(0, text.length() - CLOSE.length()));
						inFrame = false;
						text.setLength(0);
					} else if (endsWith(text, OPEN)) {
						handle(text.substring(0, text.length() - OPEN.length()));
						text.setLength(0);
					}
				}
			} catch (IOException e) {
				// the connection is gone
			} finally {
				clients.remove(socket);
			}
		}

		private void handle(String body) throws IOException {
			// A body that is only a line end is the tail of a PlayerControl frame, which ends with
			// an opening tag that println follows with its line end.
			if (body.isEmpty() || body.equals(NL)) {
				return;
			}
			String command = body.substring(0, 1);
			String args = body.substring(1);
			if (command.equals(READ_VERSION_COMMAND)) {
				reply(OPEN + version + CLOSE);
			} else if (command.equals(LOGIN_COMMAND)) {
				boolean ok = args.equals(password);
				loggedIn |= ok;
				reply(OPEN + (ok ? "1" : "0") + CLOSE);
			} else if (command.equals(LOGIN_STATUS_COMMAND)) {
				reply(OPEN + (loggedIn ? "1" : "0") + CLOSE);
			} else if (command.equals(GET_SONGS_REQUEST_UNICODE)) {
				try {
					load();
				} catch (IOException e) {
					System.err.println("player: " + e.getMessage());
					return;
				}
				reply(songList());
			} else if (command.equals(GET_STATUS_COMMAND)) {
				if (args.equals(GET)) {
					reply(status());
				}
			} else if (command.equals(GET_PLAYLIST_COMMAND)) {
				reply(queueList());
			} else if (command.equals(GET_LYRICS)) {
				Song song = find(args);
				String lyrics = song == null ? "" : String.join(NL, song.lyrics());
				reply(OPEN + GET_LYRICS + lyrics + CLOSE + NL);
			} else if (command.equals(SET_VOLUME_COMMAND) || command.equals(SET_TEMP_COMMAND)
					|| command.equals(SET_TONE_COMMAND) || command.equals(AUTO_PAUSE_COMMAND)
					|| command.equals(AUTO_PLAY_COMMAND)) {
				String answer = option(command, args);
				if (answer != null) {
					lineOpen = true;
					reply(answer);
				}
			} else {
				control(command, args);
			}
		}

		private void reply(String text) throws IOException {
			out.write(text);
			out.flush();
		}
	}

	private static boolean endsWith(StringBuilder text, String end) {
		int from = text.length() - end.length();
		return from >= 0 && text.indexOf(end, from) == from;
	}

	/** Arguments: port [dataFile [password [version]]]; port 0 takes a free one. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File dataFile = new File(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
		String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
		String version = args.length > 3 ? args[3] : DEFAULT_VERSION;
		KaraokePlayer player = new KaraokePlayer(port, dataFile, password, version);
		player.start();
		System.out.println("Karaoke player stand-in listening on port " + player.getPort());
		Thread.currentThread().join();
	}
}
