package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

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
		assertEquals(List.of("uploaded"), download(1));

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
		// an empty tip and no video: the line has four fields
		Files.writeString(songs.toPath(), "playlist | 1 | Short\nsong | 1 | Alone | Nobody | | |\n");
		assertEquals(List.of("uploaded", RuntimeEnvironment.getApplication().getString(R.string.poor_wifi_connection_error)),
				download(2));
	}

	/** Downloads the player's song lists with the app's own socket and updater; what it reported. */
	private List<String> download(int reports) {
		List<String> reported = new ArrayList<>();
		StartSocket.start(RuntimeEnvironment.getApplication(), new ConnectData("127.0.0.1", player.getPort(), null),
				(error, socket, in, out) -> SongsUpdater.updateSongList(RuntimeEnvironment.getApplication(), socket,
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
		waitFor(() -> reported.size() >= reports);
		return reported;
	}
}
