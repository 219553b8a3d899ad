/*
 * Checks how Login.perform and OptionsControl.readOptions build their request line and read the
 * reply, by running each against a loopback peer that answers fixed text. exchange is the shared
 * path: it hands the app socket's reader and writer to the call, then on the peer side reads one
 * request line, writes the reply and ends its output, and waits until the call's callback has
 * filled the result reference. login and readOptions wrap exchange and turn what their callbacks
 * received into plain values for the asserts.
 */
package org.ixnolio.karaokee;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.ixnolio.karaokee.interfaces.OnLogInOutListener;
import org.ixnolio.karaokee.models.Options;
import org.ixnolio.karaokee.serverpart.Login;
import org.ixnolio.karaokee.serverpart.OptionsControl;
import org.junit.Test;

/** How the serverpart classes read the player's replies, from a server that answers fixed text. */
public class ServerRepliesTest extends Harness {

	/**
	 * Expected start of Login's request when a password is given: the paragraph tag and a
	 * one-character prefix built from an HTML entity, followed by the password and the closing
	 * tag.
	 */
	private static final String LOGIN = "<p>" + unescapeHtml4("&#104;");
	/**
	 * Paragraph prefixes of the options reply; the test puts them before 40 and 51, which come
	 * back as the volume and temp levels.
	 */
	private static final String VOLUME = unescapeHtml4("&#008;");
	private static final String TEMP = unescapeHtml4("&#010;");

	@Test
	public void loginReplyIsAcceptedRefusedOrAClosedConnection() throws Exception {
		// A reply of <p>1</p> is an acceptance, so the listener hears an open socket and success.
		assertEquals(LOGIN + "secret</p> true true", login("secret", "<p>1</p>"));
		assertEquals(LOGIN + "guess</p> true false", login("guess", "<p>0</p>"));
		// An empty reply means the peer ended its output without sending anything, which the
		// listener hears as a closed socket and no success.
		assertEquals(LOGIN + "secret</p> false false", login("secret", ""));
		// no stored password: only asks whether this connection is logged in
		assertEquals("<p>" + unescapeHtml4("&#105;") + "</p> true false", login(null, "<p>0</p>"));
	}

	@Test
	public void shortOptionsReplyFillsThePresentFieldsAndAnEmptyOneIsEmpty() throws Exception {
		// Only two fields arrive, so tone stays null and autoplay false, yet the Options is not
		// empty; an empty reply gives one whose isEmpty is true.
		Options options = readOptions("<p>" + VOLUME + "40</p><p>" + TEMP + "51</p>\n");
		assertEquals("40", options.getVolumeLevel());
		assertEquals("51", options.getTempLevel());
		assertNull(options.getToneLevel());
		assertFalse(options.isAutoPlay());
		assertFalse(options.isEmpty());
		assertTrue(readOptions("").isEmpty());
	}

	/** The request line that Login sent, then what its listener heard. */
	private String login(String password, String reply) throws Exception {
		// Stays null until onLogin runs, and exchange waits for it to be set; onLogout never sets
		// it.
		AtomicReference<String> heard = new AtomicReference<>();
		String request = exchange(reply, (input, output) -> Login.perform(password, input, output,
				new OnLogInOutListener() {
					@Override
					public void onLogin(boolean socketOpen, boolean success) {
						heard.set(socketOpen + " " + success);
					}

					@Override
					public void onLogout() {
					}
				}), heard);
		return request + " " + heard.get();
	}

	private Options readOptions(String reply) throws Exception {
		AtomicReference<Options> read = new AtomicReference<>();
		// The listener is read::set, so the wait in exchange ends only once readOptions has
		// delivered a result, even for the empty reply.
		exchange(reply, (input, output) -> OptionsControl.readOptions(output, input, read::set), read);
		return read.get();
	}

	/**
	 * Starts the app's call on a connection to a server that reads the request line, answers the
	 * reply and ends the stream; waits for the result and returns the request line.
	 */
	private String exchange(String reply, BiConsumer<BufferedReader, PrintWriter> call, AtomicReference<?> result)
			throws Exception {
		// Port 0 lets the system pick a free port. The app socket connects before accept, so
		// accept returns at once, and all three sockets close when the exchange ends.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket app = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			peer.setSoTimeout(10000);
			// The peer writes its reply only after this call returns, so the call must not wait
			// for the reply on this thread, or the test blocks.
			call.accept(new BufferedReader(new InputStreamReader(app.getInputStream(), UTF_8)),
					new PrintWriter(app.getOutputStream(), true));
			// The call must end its request with a line break, or readLine waits until the
			// ten-second timeout.
			String request = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8)).readLine();
			peer.getOutputStream().write(reply.getBytes(UTF_8));
			// Ends the app's input stream after the reply; this is what makes an empty reply read
			// as a closed connection.
			peer.shutdownOutput();
			waitFor(() -> result.get() != null);
			return request;
		}
	}
}
