/*
 * Each test connects through the harness and then works the song list screen as a user would. It
 * opens menu items with the slide button, updates the list after the player's song file changes,
 * loses the player and finds that out on resume, follows the about link and exits, rotates the
 * screen, and swipes. Waits poll the main looper until the view or list state appears.
 */
package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The song list screen: its menu, updating the list, losing the player and getting it back. */
public class LifecycleTest extends Harness {

	@Test
	public void updateSongListDownloadsTheChangedFile() throws Exception {
		connect();
		// Only the player's own copy of the song file changes, so the new title can only come from
		// a fresh download.
		renameFirstSong("Sunny Roof");
		click(R.id.slideButton);
		click(R.id.updateSongList);
		waitFor(() -> texts(songList(), R.id.title).contains("Sunny Roof"));
	}

	@Test
	public void lostPlayerBringsTheConnectionScreenAndReconnectBringsTheListBarAndMenu() throws Exception {
		connect();
		int port = player.getPort();
		player.stop();
		// Nothing fails until the pause and resume, which must notice the lost player and bring
		// back the connection screen without the custom bar.
		controller.pause().resume();
		waitFor(() -> shown(R.id.connectBtn));
		assertFalse(view(R.id.customBar).isShown());

		// The restart reuses the old port, so the address left in the fields reaches the player
		// again.
		startPlayer(port);
		click(R.id.connectBtn);
		waitFor(() -> shown(R.id.listView) && songList().getCount() > 0);
		assertTrue(view(R.id.customBar).isShown());
		click(R.id.slideButton);
		assertTrue(menuOpen());
		swipe(false);
		assertFalse(menuOpen());
	}

	@Test
	public void pauseAndResumeReconnectsAndUpdateSongListStillDownloads() throws Exception {
		connect();
		// With the player still running, a pause and resume must leave a working connection: the
		// queue screen opens and a later update still downloads.
		controller.pause().resume();
		click(R.id.slideButton);
		click(R.id.playlist);
		waitFor(() -> shown(R.id.title));
		assertEquals(activity.getString(R.string.playlist), ((TextView) view(R.id.title)).getText().toString());

		renameFirstSong("Sunny Roof");
		click(R.id.slideButton);
		click(R.id.updateSongList);
		waitFor(() -> texts(songList(), R.id.title).contains("Sunny Roof"));
	}

	@Test
	public void aboutOpensTheSiteAndExitFinishes() {
		connect();
		click(R.id.slideButton);
		click(R.id.aboutButton);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http://" + activity.getString(R.string.encore), about.getDataString());
		assertFalse(activity.isFinishing());
		click(R.id.exitBtn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void orientationSwitchesTheFilterBars() {
		connect();
		assertEquals(View.VISIBLE, view(R.id.buttonsBar).getVisibility());
		assertEquals(View.GONE, view(R.id.buttonsBarLand).getVisibility());
		// Adds the landscape qualifier, then hands the new configuration to the activity, which
		// must swap the portrait and landscape filter bars.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(View.GONE, view(R.id.buttonsBar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.buttonsBarLand).getVisibility());
	}

	@Test
	public void slideButtonAndSwipeWorkTheMenuAlsoAfterASearch() throws Exception {
		connect();
		click(R.id.slideButton);
		assertTrue(menuOpen());
		click(R.id.slideButton);
		assertFalse(menuOpen());
		swipe(true);
		assertTrue(menuOpen());
		swipe(false);
		assertFalse(menuOpen());

		// Under Robolectric the filter runs at once on the main thread, so the search's locked
		// menu cannot be caught; the swipe has to work again once the search is done.
		click(R.id.searchButton);
		type(R.id.filter, "K");
		// The filter runs at once here, so waiting for the shorter list is enough to know the
		// search is done.
		waitFor(() -> songList().getCount() == 2);
		swipe(true);
		assertTrue(menuOpen());
	}

	/**
	 * The menu counts as open while its playlist item is shown.
	 */
	private boolean menuOpen() {
		return shown(R.id.playlist);
	}

	/** A horizontal swipe across the middle of the window, leftward or rightward. */
	private void swipe(boolean leftward) {
		View decor = activity.getWindow().getDecorView();
		// The swipe runs at half height, from 80% to 20% of the width for leftward or the reverse.
		// For a 480-pixel-wide window moving leftward, it goes from 384 to 96.
		float y = decor.getHeight() / 2f;
		float from = decor.getWidth() * (leftward ? 0.8f : 0.2f);
		float to = decor.getWidth() * (leftward ? 0.2f : 0.8f);
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Five moves 10 ms apart step evenly to the end point; leftward on 480 pixels they fall at
		// 326.4, 268.8, 211.2, 153.6 and 96. The release comes at 60 ms, and every event shares
		// the down time t.
		for (int i = 1; i <= 5; i++) {
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
		idle();
	}

	private void renameFirstSong(String title) throws Exception {
		List<String> lines = Files.readAllLines(songs.toPath(), StandardCharsets.UTF_8);
		// Every line holding that title is rewritten. If the title is absent, nothing changes and
		// the test's wait for the new title times out.
		lines.replaceAll(l -> l.replace("Rain, Rain on the Roof", title));
		Files.write(songs.toPath(), lines, StandardCharsets.UTF_8);
	}

}
