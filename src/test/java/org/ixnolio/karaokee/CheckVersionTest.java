/*
 * Drives CheckVersion.perform over a real loopback socket against three servers: the harness
 * player, a second player that reports "0.1", and a bare socket that closes without answering. The
 * answer comes through a callback, so each check polls the main looper until it has arrived.
 */
package org.ixnolio.karaokee;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.ixnolio.karaokee.serverpart.CheckVersion;
import org.junit.Test;

import player.KaraokePlayer;

/** The version check's answer: the app's version, another one, and no answer at all. */
public class CheckVersionTest extends Harness {

	@Test
	public void onlyTheAppsVersionIsUpToDate() throws Exception {
		assertEquals(Boolean.TRUE, isUpToDate(player.getPort()));

		KaraokePlayer old = new KaraokePlayer(0, songs, KaraokePlayer.DEFAULT_PASSWORD, "0.1");
		old.start();
		try {
			assertEquals(Boolean.FALSE, isUpToDate(old.getPort()));
		} finally {
			old.stop();
		}

		// This server accepts one connection and closes it at once without sending anything, and
		// the check must still answer false.
		try (ServerSocket closing = new ServerSocket(0)) {
			// accept runs on its own thread because the test thread is busy connecting and then
			// waiting for the answer.
			Thread closer = new Thread(() -> {
				try {
					closing.accept().close();
				} catch (Exception e) {
					// the test fails on its own
				}
			});
			closer.start();
			assertEquals(Boolean.FALSE, isUpToDate(closing.getLocalPort()));
		}
	}

	private Boolean isUpToDate(int port) throws Exception {
		// A lambda can capture only effectively final locals, so the answer goes into a
		// one-element array. null means no answer yet.
		Boolean[] answer = new Boolean[1];
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// Bounds each blocking read on this socket to 1.5 seconds.
			socket.setSoTimeout(1500);
			CheckVersion.perform(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)),
					new PrintWriter(socket.getOutputStream(), true), upToDate -> answer[0] = upToDate);
			// The wait happens inside the try so the socket stays open until the answer is
			// delivered.
			waitFor(() -> answer[0] != null);
		}
		return answer[0];
	}
}
