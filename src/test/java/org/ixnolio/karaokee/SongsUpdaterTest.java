/*
 * Runs SongsUpdater.updateSongList over a socket opened by StartSocket, against the test player or
 * a hand-made server, and checks what the listener reports and what SongsDataBase stores. download
 * is the shared path: it records each onListUploaded as "uploaded" and each error message, in
 * arrival order, and waits until the expected number of reports has come. The tests cover a full
 * download, a song line with too few fields, and a reply that stops before its end.
 */
package org.ixnolio.karaokee;

import static org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.ixnolio.karaokee.database.SongsDataBase;
import org.ixnolio.karaokee.interfaces.OnSongListUploadFinishedListener;
import org.ixnolio.karaokee.models.ConnectData;
import org.ixnolio.karaokee.serverpart.SongsUpdater;
import org.ixnolio.karaokee.serverpart.StartSocket;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The song list download's stored form, from the player's reply over the app's own socket. */
public class SongsUpdaterTest extends Harness {

	@Test
	public void downloadStoresEachPlaylistsSongRangeAndTheBackingAndVideoMarks() {
		// A clean download gives exactly one report, uploaded.
		assertEquals(List.of("uploaded"), download(player.getPort(), 1));

		SongsDataBase db = Karaokee.getSongsDbHelper();
		// Songs are numbered across the playlists: 0-3 in the first, 4-6 in the second, 7-9 in the third.
		assertEquals(List.of(1, 1, 2, 2, 3, 3), List.of(db.getPlayListById(0), db.getPlayListById(3), db.getPlayListById(4),
				db.getPlayListById(6), db.getPlayListById(7), db.getPlayListById(9)));
		// 101: backing and video; 102: neither; 103: backing "back"; 104: video "1".
		Cursor c = db.getDatabase().rawQuery("SELECT SONG_ID || ' ' || BACK || ' ' || VIDEOPHONE FROM 'Party Hits' ORDER BY _id", null);
		StringBuilder marks = new StringBuilder();
		while (c.moveToNext()) {
			marks.append(c.getString(0)).append(", ");
		}
		c.close();
		assertEquals("101 B V, 102  , 103 B , 104  V, ", marks.toString());
	}

	@Test
	public void aBrokenSongLineIsReportedAfterTheSongsThatCame() throws Exception {
		// an empty tip and no video: the second song's line has four fields
		Files.writeString(songs.toPath(), "playlist | 1 | Short\nsong | 1 | Whole | Somebody | | MP3 |\n"
				+ "song | 2 | Alone | Nobody | | |\n");
		// The whole first song still counts as uploaded; the short second line then gives the poor
		// connection error.
		assertEquals(List.of("uploaded", app().getString(R.string.poor_wifi_connection_error)),
				download(player.getPort(), 2));
	}

	@Test
	public void aReplyCutOffBeforeItsEndFailsTheDownload() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// One connection on its own thread: reads the request line, sends a playlist header
			// and one song line joined with the app's divider, then closes the socket with nothing
			// more.
			new Thread(() -> {
				try (Socket s = server.accept()) {
					new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					String div = app().getString(R.string.divider);
					PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
					// Playlist header: the paragraph tag, an entity-built prefix, then the
					// playlist number and name between angle brackets; the rest of the reply never
					// follows.
					out.println("<p>" + unescapeHtml4("&#112;") + "<1" + div + "Cut>");
					out.println("1" + div + "Title" + div + "Artist" + div + div + "MP3");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			// The listener hears only the update error, with no uploaded report.
			assertEquals(List.of(app().getString(R.string.update_error_occured)), download(server.getLocalPort(), 1));
		}
		// No playlist is stored after the failed download.
		assertEquals(List.of(), Karaokee.getSongsDbHelper().getPlayLists());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Downloads the song lists on that port with the app's own socket and updater; what it reported. */
	private List<String> download(int port, int reports) {
		List<String> reported = new ArrayList<>();
		// The callback's error argument is ignored: the updater is started with whatever socket
		// and streams StartSocket passes.
		StartSocket.start(app(), new ConnectData("127.0.0.1", port, null),
				(error, socket, in, out) -> SongsUpdater.updateSongList(app(), socket,
						in, out, new OnSongListUploadFinishedListener() {
							@Override
							public void onSongProcessed(int count) {
							}

							@Override
							public void onListUploaded() {
								reported.add("uploaded");
							}

							@Override
							public void onErrorOccured(String error) {
								reported.add(error);
							}
						}));
		// The wait ends once the expected number of reports has arrived, and the list is returned
		// as it then stands.
		waitFor(() -> reported.size() >= reports);
		return reported;
	}
}
