package org.ixnolio.karaokee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.ixnolio.karaokee.utils.ScreenOrientation;
import org.ixnolio.karaokee.utils.UserData;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import player.KaraokePlayer;

/**
 * Shared by the app's tests: the player stand-in on a free port with its own copy of the song
 * file, the app started from the manifest, and waits for the main looper and background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

	protected KaraokePlayer player;
	protected File songs;
	protected ActivityController<BaseActivity> controller;
	protected BaseActivity activity;

	@Before
	public void startPlayer() throws Exception {
		// The singletons keep the first test's application context; each test starts afresh.
		for (Class<?> c : new Class<?>[] { UserData.class, ScreenOrientation.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// A copy, so tests that rewrite the song file leave the default file untouched.
		songs = File.createTempFile("songs", ".txt");
		Files.copy(Paths.get(KaraokePlayer.DEFAULT_DATA_FILE), songs.toPath(), StandardCopyOption.REPLACE_EXISTING);
		startPlayer(0);
	}

	/** Starts the player on that port (0 takes a free one) with the test's copy of the song file. */
	protected void startPlayer(int port) throws IOException {
		player = new KaraokePlayer(port, songs, KaraokePlayer.DEFAULT_PASSWORD, KaraokePlayer.DEFAULT_VERSION);
		player.start();
	}

	@After
	public void stopPlayer() {
		player.stop();
		// The copy is a temporary file; each test gets a new one.
		songs.delete();
	}

	protected BaseActivity start() {
		// setup runs the activity through create, start and resume.
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Starts the app, types this machine's address and the player's port, and connects. */
	protected void connect() {
		start();
		type(R.id.ip, "127.0.0.1");
		type(R.id.port, String.valueOf(player.getPort()));
		click(R.id.connectBtn);
		waitFor(() -> songList() != null && songList().getCount() > 0);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected void waitFor(BooleanSupplier condition) {
		// Ten seconds from now; past that the test fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles first, so main-thread callbacks posted by background work run before the
			// condition is read.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// Gives background threads and the player time to move on between checks.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Empties the player's song file and updates the song list from the menu; waits for the error. */
	protected void updateFromAPlayerWithNoSongs() throws IOException {
		// A player with an empty song file has no songs to send, so the update fails.
		Files.writeString(songs.toPath(), "");
		click(R.id.slideButton);
		click(R.id.updateSongList);
		// Waits for this exact message, not just any toast.
		waitFor(() -> activity.getString(R.string.update_error_occured).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Holds the app's background tasks, which run one at a time, until the latch is counted down. */
	protected CountDownLatch holdTasks() {
		CountDownLatch release = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one after another, so this blocking task holds every task
		// queued after it. Unless the latch is counted down, none of them runs.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return release;
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/** Whether the view is there and shown, with all its parents. */
	protected boolean shown(int id) {
		View v = view(id);
		// isShown is false when the view or any of its parents is not visible.
		return v != null && v.isShown();
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
		idle();
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected ListView songList() {
		return view(R.id.listView);
	}

	/** The text of that view in each row of the list, top first; none while there is no list. */
	protected static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			TextView text = adapter.getView(i, null, list).findViewById(id);
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}
}
