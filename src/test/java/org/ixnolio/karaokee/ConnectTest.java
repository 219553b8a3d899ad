package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class ConnectTest extends Harness {

	@Test
	public void typedAddressDownloadsTheSongLists() {
		connect();
		assertEquals(Karaokee.getSongsDbHelper().getPlayLists().size(), 3);
		assertTrue(Integer.parseInt(((TextView) view(R.id.counter)).getText().toString()) > 0);
	}
}
