package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.ixnolio.karaokee.fragments.CurrentlyPlayingFragment;
import org.ixnolio.karaokee.fragments.LoginDialog;
import org.ixnolio.karaokee.fragments.OptionsFragment;
import org.ixnolio.karaokee.serverpart.PlayerControl;
import org.ixnolio.karaokee.utils.ScreenOrientation;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import player.KaraokePlayer;

/** The menu's queue, login and manage screens, worked as a user does, against the player. */
public class RemoteControlTest extends Harness {

	@Test
	public void queueScreenShowsAndControlsThePlayersQueue() throws Exception {
		connect();
		ListView songs = songList();
		// A tap on the row opens a popup; its add button queues that song on the player.
		for (int i = 0; i < songs.getCount(); i++) {
			View row = songs.getAdapter().getView(i, null, songs);
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Happy Pickle Polka")) {
				songs.performItemClick(row, i, songs.getItemIdAtPosition(i));
				shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
						.findViewById(R.id.addToPlalistButton).performClick();
			}
		}
		// 102 is the player's number for "Happy Pickle Polka".
		waitFor(() -> player.getQueue().equals(List.of(102)));
		showScreen(R.id.playlist, CurrentlyPlayingFragment.class);
		assertEquals("Happy Pickle Polka", String.join("|", texts(queue(), R.id.title)));
		// Until a login, the controls are disabled.
		assertFalse(view(R.id.pauseButtn).isEnabled());
		assertFalse(view(R.id.stopButtn).isEnabled());
		assertFalse(view(R.id.clearListButtn).isEnabled());

		// another phone queues a song and starts the queue while the screen is open
		try (Socket other = new Socket(InetAddress.getLoopbackAddress(), player.getPort())) {
			PrintWriter writer = new PrintWriter(other.getOutputStream(), true);
			// both commands wait behind another task, so they go out back to back
			CountDownLatch release = holdTasks();
			PlayerControl.addToPlaylist(writer, 3, 301);
			PlayerControl.playPlaylist(writer);
			release.countDown();
			// The player is playing only once both commands from the other socket have arrived.
			waitFor(() -> player.getState() == KaraokePlayer.PLAYING);
			assertEquals(List.of(102, 301), player.getQueue());
		}
		// The open screen learns of the other phone's changes only on a refresh.
		click(R.id.refreshButtn);
		waitFor(() -> queue().getCount() == 2);
		assertEquals("Happy Pickle Polka|Pepper, Salt and Thyme", String.join("|", texts(queue(), R.id.title)));

		// the refresh saw the queue playing, so play/pause now pauses it, then plays it again
		logIn(loginDialog(R.id.login), "secret");
		press(R.id.pauseButtn);
		waitFor(() -> player.getState() == KaraokePlayer.PAUSED);
		press(R.id.pauseButtn);
		waitFor(() -> player.getState() == KaraokePlayer.PLAYING);
		press(R.id.stopButtn);
		waitFor(() -> player.getState() == KaraokePlayer.STOPPED);
		press(R.id.clearListButtn);
		waitFor(() -> player.getQueue().isEmpty());
		// Clearing also empties the screen's list, not just the player's queue.
		assertEquals(0, queue().getCount());
	}

	@Test
	public void loginUnlocksTheControlsAndLogoutLocksThem() throws Exception {
		connect();
		showScreen(R.id.playlist, CurrentlyPlayingFragment.class);
		LoginDialog dialog = loginDialog(R.id.login);
		logIn(dialog, "wrong");
		// A wrong password keeps the dialog open and puts the error on the field.
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.login_fail),
				((EditText) dialog.findViewById(R.id.password)).getError().toString());
		assertFalse(view(R.id.pauseButtn).isEnabled());

		logIn(dialog, "secret");
		assertTrue(view(R.id.pauseButtn).isEnabled());
		assertTrue(view(R.id.stopButtn).isEnabled());
		assertTrue(view(R.id.clearListButtn).isEnabled());

		// the player has no songs now: the update stores no playlist, and logging out still works
		updateFromAPlayerWithNoSongs();
		dialog = loginDialog(R.id.login);
		// While logged in, the login item offers a logout.
		assertEquals(activity.getString(R.string.logout),
				((TextView) dialog.findViewById(R.id.loginButton)).getText().toString());
		click(R.id.loginButton, dialog);
		assertFalse(view(R.id.pauseButtn).isEnabled());
		assertFalse(view(R.id.stopButtn).isEnabled());
		assertFalse(view(R.id.clearListButtn).isEnabled());
		dialog.dismiss();

		// logged out, Manage asks for the password; once it is given, Manage opens the settings
		logIn(loginDialog(R.id.manage), "secret");
		showScreen(R.id.manage, OptionsFragment.class);
	}

	@Test
	public void manageShowsAndSetsThePlayersOptions() {
		connect();
		logIn(loginDialog(R.id.login), "secret");
		showScreen(R.id.manage, OptionsFragment.class);
		SeekBar volume = view(R.id.volumeSeeker);
		SeekBar tone = view(R.id.toneSeeker);
		SeekBar temp = view(R.id.tempSeeker);
		assertEquals("40", ((TextView) view(R.id.volumeValue)).getText().toString());
		// The value shown is one more than the bar's progress: 40 for progress 39.
		assertEquals(39, volume.getProgress());
		assertEquals("0", ((TextView) view(R.id.toneValue)).getText().toString());
		assertEquals("0", ((TextView) view(R.id.tempValue)).getText().toString());
		assertTrue(((Switch) view(R.id.autoPlaySwitch)).isChecked());
		assertFalse(((Switch) view(R.id.autoPauseSwitch)).isChecked());

		// a bar let go where it stands sends what it shows
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		click(R.id.nextBackMelodyBtn);
		// Commands go out one at a time, so once the next melody is counted, the volume sent
		// before it has arrived.
		waitFor(() -> player.getNextMelodyCount() == 1);
		assertEquals(40, player.getVolume());

		// settings made while another task runs go out back to back, each as itself
		CountDownLatch release = holdTasks();
		tone.setProgress(10);
		shadowOf(tone).getOnSeekBarChangeListener().onStopTrackingTouch(tone);
		// The tone's shown value is not its progress: progress 10 shows 3, and the player receives
		// 11.
		assertEquals("3", ((TextView) view(R.id.toneValue)).getText().toString());
		temp.setProgress(60);
		shadowOf(temp).getOnSeekBarChangeListener().onStopTrackingTouch(temp);
		click(R.id.autoPauseSwitch);
		click(R.id.nextVideoBtn);
		release.countDown();
		// The next video goes out last, so once it is counted, every setting before it has
		// arrived.
		waitFor(() -> player.getNextVideoCount() > 0);
		assertEquals(List.of(11, 61, true, 1), List.of(player.getTone(), player.getTemp(), player.isAutoPause(),
				player.getNextVideoCount()));

		click(R.id.horizontal);
		// Horizontal is stored as 0 and asks for sensor landscape.
		assertEquals(0, ScreenOrientation.getInstance(activity).getOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	/** Picks a menu item and waits for the screen it opens (the player's replies end on a timeout). */
	private void showScreen(int menuItem, Class<?> screen) {
		click(menuItem);
		// The screen has opened once its fragment is in dashboard_container.
		waitFor(() -> screen.isInstance(activity.getFragmentManager().findFragmentById(R.id.dashboard_container)));
	}

	private LoginDialog loginDialog(int menuItem) {
		click(menuItem);
		return (LoginDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the password, logs in and waits for the answer: the dialog closes or shows an error. */
	private void logIn(LoginDialog dialog, String password) {
		EditText field = dialog.findViewById(R.id.password);
		field.setText(password);
		click(R.id.loginButton, dialog);
		// Either result ends the wait: the dialog closes on success and shows an error on a wrong
		// password.
		waitFor(() -> !dialog.isShowing() || field.getError() != null);
	}

	private void click(int id, LoginDialog dialog) {
		dialog.findViewById(id).performClick();
		idle();
	}

	/** Clicks a button as a user can: only while it is enabled. */
	private void press(int id) {
		// Fails the test on a disabled button rather than clicking it.
		assertTrue(view(id).isEnabled());
		click(id);
	}

	private ListView queue() {
		return view(R.id.list);
	}
}
