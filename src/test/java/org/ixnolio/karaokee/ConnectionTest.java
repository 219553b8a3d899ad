/*
 * Each test drives the connection screen through the harness against a player on a free port. It
 * reads the outcome from a field error, the latest toast, the latest dialog or which views are
 * shown.
 */
package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.ixnolio.karaokee.fragments.VersionAlertDialog;
import org.ixnolio.karaokee.utils.UserData;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import player.KaraokePlayer;

/** The connection screen's other outcomes: missing input, no player, a saved address, an old player. */
public class ConnectionTest extends Harness {

	@Test
	public void emptyIpIsRefusedOnTheFieldAndADeadOrImpossiblePortGivesTheErrorWithFieldsBack() throws Exception {
		// Only the port is typed, so the empty IP must be refused with an error on its field.
		start();
		type(R.id.port, String.valueOf(player.getPort()));
		click(R.id.connectBtn);
		EditText ip = view(R.id.ip);
		assertEquals(activity.getString(R.string.data_input_null), String.valueOf(ip.getError()));

		int deadPort;
		// The server socket is bound to a free port and closed at once, leaving a port that was
		// just free and now has no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		typeAndConnect(deadPort);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A refused connection shows the same timeout toast as one that never answers.
		assertEquals(activity.getString(R.string.timeout_exception), ShadowToast.getTextOfLatestToast());
		// After a failure, the fields and the button are enabled again so the user can retry.
		assertTrue(ip.isEnabled() && view(R.id.port).isEnabled() && view(R.id.connectBtn).isEnabled());

		// 65536 is one past the largest TCP port, 65535, so opening the socket fails with an
		// illegal-argument error. The wait matches this exact text because the dead port's toast
		// is still the latest one.
		typeAndConnect(65536);
		waitFor(() -> activity.getString(R.string.illegal_arg_exception).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ip.isEnabled() && view(R.id.port).isEnabled() && view(R.id.connectBtn).isEnabled());
	}

	@Test
	public void savedAddressConnectsByItself() {
		// The address is saved before start, so the activity connects at startup with nothing
		// typed.
		UserData.getInstance(RuntimeEnvironment.getApplication()).saveConnectionData("127.0.0.1", player.getPort());
		start();
		waitFor(() -> songList() != null && songList().getCount() > 0);
	}

	@Test
	public void anOutdatedPlayerGetsTheVersionDialogWhoseOkClosesTheApp() throws Exception {
		// The harness player is replaced by one that reports version "0.1". Because the field is
		// reassigned, the @After stops this one.
		player.stop();
		player = new KaraokePlayer(0, songs, KaraokePlayer.DEFAULT_PASSWORD, "0.1");
		player.start();
		start();
		typeAndConnect(player.getPort());
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionAlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.okBtn).performClick();
		// idle runs the listener that OK calls, so finishing can be observed.
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFailedUpdateLeavesTheConnectionScreenWorking() throws Exception {
		connect();
		int port = player.getPort();
		// The player goes away after connecting, so the next update from the menu fails with the
		// timeout toast.
		player.stop();
		click(R.id.slideButton);
		click(R.id.updateSongList);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.timeout_exception), ShadowToast.getTextOfLatestToast());

		// The loss is noticed on the next command: the queue, then logging in.
		click(R.id.playlist);
		waitFor(() -> shown(R.id.list));
		click(R.id.slideButton);
		click(R.id.login);
		waitFor(() -> shown(R.id.connectBtn));

		// The player is restarted on the same port, so the address still in the fields reaches it
		// again.
		startPlayer(port);
		click(R.id.connectBtn);
		waitFor(() -> shown(R.id.customBar) && shown(R.id.list));
		assertEquals(activity.getString(R.string.playlist), ((TextView) view(R.id.title)).getText().toString());
	}

	private void typeAndConnect(int port) {
		type(R.id.ip, "127.0.0.1");
		type(R.id.port, String.valueOf(port));
		click(R.id.connectBtn);
	}
}
