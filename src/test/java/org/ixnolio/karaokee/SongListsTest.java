/*
 * Drives the main screen's song lists through clicks on the activity and checks the rows the song
 * ListView shows, the fast-scroll letter, the song popup's effect on the player's queue and state,
 * and switching playlists. Some tests rewrite the songs file before connect() to give the player a
 * chosen playlist. The helpers share one pattern: act, then let queued work run (idle or waitFor)
 * before reading views, since list changes and popups appear only after that. expectRows and
 * clickRow wait for the list to reach the wanted state, and popupButton reads the popup opened by
 * the latest row click, so it must follow clickRow.
 */
package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import player.KaraokePlayer;

/** The song lists of the main screen, their search, fast scroll and song popup, and the playlist change. */
public class SongListsTest extends Harness {

	@Test
	public void buttonsShowTheListsOfTheFirstPlaylist() {
		connect();
		// The all-songs list starts in its own order; filterBySongsButton sorts by title, and
		// filterByArtistsButton shows each artist once.
		expectRows(R.id.title, "Quick Step, Slow Step", "Happy Pickle Polka", "Rain, Rain on the Roof",
				"Every Night, Every Day");
		expectRows(R.id.artist, "Hank Ember", "Kelly Quinn", "Kelly Quinn", "Pia Marsh");
		click(R.id.filterBySongsButton);
		expectRows(R.id.title, "Every Night, Every Day", "Happy Pickle Polka", "Quick Step, Slow Step",
				"Rain, Rain on the Roof");
		click(R.id.filterByArtistsButton);
		expectRows(R.id.artist, "Hank Ember", "Kelly Quinn", "Pia Marsh");
		// Row 1 is Kelly Quinn, so only her two songs are listed, and the back button restores the
		// artist list.
		clickRow(1);
		expectRows(R.id.title, "Rain, Rain on the Roof", "Happy Pickle Polka");
		click(R.id.backButton);
		expectRows(R.id.artist, "Hank Ember", "Kelly Quinn", "Pia Marsh");
		click(R.id.favoritesButton);
		// Favorites start empty.
		expectRows(R.id.title);
	}

	@Test
	public void searchShowsTheSongsWhoseArtistStartsWithTheText() {
		connect();
		click(R.id.searchButton);
		assertTrue(view(R.id.filter).isShown());
		type(R.id.filter, "h");
		// Hank Ember's song, not Happy Pickle Polka: the all-songs list searches artists.
		expectRows(R.id.title, "Quick Step, Slow Step");
		// A second press closes the search and brings back the unfiltered list.
		click(R.id.searchButton);
		expectRows(R.id.title, "Quick Step, Slow Step", "Happy Pickle Polka", "Rain, Rain on the Roof",
				"Every Night, Every Day");
	}

	@Test
	public void songPopupQueuesPlaysShowsLyricsAndKeepsFavorites() {
		connect();
		clickRow(1);
		// Row 1's song, id 102, is queued while the player stays stopped.
		popupButton(R.id.addToPlalistButton).performClick();
		waitFor(() -> player.getQueue().equals(Arrays.asList(102)));
		assertEquals(KaraokePlayer.STOPPED, player.getState());
		clickRow(0);
		// Play puts the chosen song, 103, ahead of the queued one and starts the player.
		popupButton(R.id.playButton).performClick();
		waitFor(() -> player.getQueue().equals(Arrays.asList(103, 102))
				&& player.getState() == KaraokePlayer.PLAYING);

		clickRow(2);
		popupButton(R.id.textButton).performClick();
		// Waits until the latest dialog is the lyrics Dialog type before reading its title and
		// message views.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.gc.materialdesign.widgets.Dialog);
		Dialog lyrics = ShadowDialog.getLatestDialog();
		assertEquals("Rain, rain on the roof,\nkeep the rhythm quick and quiet,\nhush, the puddles sing.",
				((TextView) lyrics.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Kelly Quinn - Rain, Rain on the Roof",
				((TextView) lyrics.findViewById(android.R.id.title)).getText().toString());

		clickRow(2);
		popupButton(R.id.addToFavoritesButton).performClick();
		click(R.id.favoritesButton);
		expectRows(R.id.title, "Rain, Rain on the Roof");
		clickRow(0);
		// Once the song is a favorite, the same popup button reads as a remove button, and
		// removing it empties the favorites list.
		Button remove = popupButton(R.id.addToFavoritesButton);
		assertEquals("Remove from favorites", remove.getText().toString());
		remove.performClick();
		expectRows(R.id.title);
	}

	@Test
	public void dragAlongTheFastScrollBarMovesTheListAndShowsTheLetter() throws Exception {
		StringBuilder data = new StringBuilder("playlist | 1 | Alphabet\n");
		for (char c = 'A'; c <= 'Z'; c++) {
			// One song per letter, artists starting A to Z, so row n is the nth letter; each song
			// id is the letter's char code, 65 for A.
			data.append("song | ").append((int) c).append(" | Song | ").append(c).append("rtist | | MP3 |\n");
		}
		Files.writeString(songs.toPath(), data);
		connect();
		// The down touch starts the gesture, and the move then lands at 0.8 of the bar's height.
		touchFastScrollBar(MotionEvent.ACTION_DOWN, 0.1f);
		TextView letter = touchFastScrollBar(MotionEvent.ACTION_MOVE, 0.8f);
		ListView list = songList();
		// The bar's 0.8 is row 20 of 26, the artist starting with U.
		assertEquals(20, list.getSelectedItemPosition());
		// The list must have scrolled down, with row 20 within view.
		assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() >= 20);
		assertTrue(letter.isShown());
		assertEquals("U", letter.getText().toString());
	}

	@Test
	public void aSongWithNoTitleOrArtistGivesNoLetterInEachList() throws Exception {
		// Song 1 has an empty title and artist; every list sorts it first and gives it an empty
		// fast-scroll letter.
		Files.writeString(songs.toPath(), "playlist | 1 | Blanks\nsong | 1 | | | | MP3 |\nsong | 2 | Zest | Zed | | MP3 |\n");
		connect();
		expectRows(R.id.title, "", "Zest");
		assertEquals("", touchFastScrollBar(MotionEvent.ACTION_DOWN, 0).getText().toString());
		// Favoriting the blank song gives the favorites list a blank row to check at the end.
		clickRow(0);
		popupButton(R.id.addToFavoritesButton).performClick();
		click(R.id.filterBySongsButton);
		expectRows(R.id.title, "", "Zest");
		assertEquals("", touchFastScrollBar(MotionEvent.ACTION_DOWN, 0).getText().toString());
		click(R.id.filterByArtistsButton);
		expectRows(R.id.artist, "", "Zed");
		assertEquals("", touchFastScrollBar(MotionEvent.ACTION_DOWN, 0).getText().toString());
		// Row 0 is the blank artist, whose song list holds only the blank song.
		clickRow(0);
		expectRows(R.id.title, "");
		assertEquals("", touchFastScrollBar(MotionEvent.ACTION_DOWN, 0).getText().toString());
		click(R.id.favoritesButton);
		expectRows(R.id.title, "");
		assertEquals("", touchFastScrollBar(MotionEvent.ACTION_DOWN, 0).getText().toString());
	}

	@Test
	public void anArtistsSongsGiveTheErrorEachTimeAfterAnUpdateFoundNoSongs() throws Exception {
		connect();
		click(R.id.filterByArtistsButton);
		expectRows(R.id.artist, "Hank Ember", "Kelly Quinn", "Pia Marsh");
		updateFromAPlayerWithNoSongs();
		// the shown artists stay; their songs' table is gone
		for (int i = 0; i < 2; i++) {
			// Clears earlier toasts so the wait sees this click's toast, not the one from the
			// round before.
			ShadowToast.reset();
			clickRow(1);
			waitFor(() -> activity.getString(R.string.adapter_error_occured).equals(ShadowToast.getTextOfLatestToast()));
			click(R.id.backButton);
			expectRows(R.id.artist, "Hank Ember", "Kelly Quinn", "Pia Marsh");
		}
	}

	@Test
	public void changePlaylistShowsTheChosenPlaylistsSongs() {
		connect();
		ListView playlists = openPlaylists();
		assertEquals(Arrays.asList("Party Hits", "Quiet Evening", "Sunday Kitchen"),
				texts(playlists, android.R.id.text1));
		// Choosing the second of the three playlists shows its songs and its name.
		playlists.performItemClick(playlists.getChildAt(1), 1, playlists.getItemIdAtPosition(1));
		expectRows(R.id.title, "Kind Hearts, Open Skies", "Lantern in the Hills", "Whisper of the Pines");
		assertEquals("Quiet Evening", ((TextView) view(R.id.playlistName)).getText().toString());
	}

	@Test
	public void aFavoriteOfAnotherPlaylistLeavesTheShownPlaylistToItsSongs() {
		connect();
		// Row 2 of the first playlist is song 101; as a favorite it is still listed and playable
		// after switching to another playlist.
		clickRow(2);
		popupButton(R.id.addToFavoritesButton).performClick();
		ListView playlists = openPlaylists();
		playlists.performItemClick(playlists.getChildAt(1), 1, playlists.getItemIdAtPosition(1));
		expectRows(R.id.title, "Kind Hearts, Open Skies", "Lantern in the Hills", "Whisper of the Pines");
		click(R.id.favoritesButton);
		expectRows(R.id.title, "Rain, Rain on the Roof");
		clickRow(0);
		popupButton(R.id.playButton).performClick();
		waitFor(() -> player.getQueue().equals(Arrays.asList(101)));
		// allButton returns to the shown playlist's songs, and Play puts their first song, 202, at
		// the front of the queue.
		click(R.id.allButton);
		expectRows(R.id.title, "Kind Hearts, Open Skies", "Lantern in the Hills", "Whisper of the Pines");
		clickRow(0);
		popupButton(R.id.playButton).performClick();
		waitFor(() -> player.getQueue().equals(Arrays.asList(202, 101)));
	}

	/** Touches the fast scroll bar at that fraction of its height; the letter view it shows. */
	private TextView touchFastScrollBar(int action, float fraction) {
		View bar = view(R.id.quickscroll);
		long t = SystemClock.uptimeMillis();
		// x = 5 falls inside the bar; y is a fraction of its current height, so the bar must
		// already be laid out. The event goes straight to the bar, not through its parents.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, bar.getHeight() * fraction, 0));
		idle();
		ViewGroup screen = (ViewGroup) songList().getParent();
		// The letter view is the last child of the list's parent, where the bar adds it once when
		// first tied to the list.
		return (TextView) screen.getChildAt(screen.getChildCount() - 1);
	}

	/** Opens the list of playlists from the sliding menu. */
	private ListView openPlaylists() {
		click(R.id.slideButton);
		click(R.id.changePlayList);
		// Waits until the playlist list exists and shows all three rows, as it fills only after a
		// delay.
		waitFor(() -> view(android.R.id.list) != null && ((ListView) view(android.R.id.list)).getChildCount() == 3);
		return view(android.R.id.list);
	}


	/** Waits until the song list shows these texts in that view of its rows, top first. */
	private void expectRows(int id, String... rows) {
		List<String> expected = Arrays.asList(rows);
		try {
			waitFor(() -> expected.equals(texts(songList(), id)));
		} catch (AssertionError e) {
			assertEquals(expected, texts(songList(), id));
		}
	}

	private void clickRow(int position) {
		// Waits until the list has at least position + 1 row views.
		waitFor(() -> songList().getChildCount() > position);
		ListView list = songList();
		// getChildAt counts from the first visible row, so the position is offset by it;
		// performItemClick runs the list's item click listener as a tap would.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		idle();
	}

	/** A button of the popup that the last song click opened. */
	private Button popupButton(int id) {
		// The application's latest popup window, which the last row click opened.
		return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}
}
