/*
 * Connects through the harness and checks that the player's lists reached the shared database as
 * three playlists and that the counter shows a positive number.
 */
package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class ConnectTest extends Harness {

	@Test
	public void typedAddressDownloadsTheSongLists() {
		connect();
		assertEquals(3, Karaokee.getSongsDbHelper().getPlayLists().size());
		assertTrue(Integer.parseInt(((TextView) view(R.id.counter)).getText().toString()) > 0);
	}
}
