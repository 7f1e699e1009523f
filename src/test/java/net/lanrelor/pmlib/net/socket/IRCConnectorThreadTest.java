/*
 * Plays an IRC server over one local TCP connection and checks, line by line and in order, what
 * IRCConnectorThread sends at each stage of a session: registration, joining a channel after the
 * welcome reply, answering pings, sending messages, pausing and resuming, and disconnecting. Each
 * readLine blocks until the client writes, or fails the test after the 5 s socket timeout.
 */
package net.lanrelor.pmlib.net.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.lanrelor.pmlib.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A whole IRC session against a local server on the client's fixed port 6667. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppManager.class)
public class IRCConnectorThreadTest {

    @Test
    public void session() throws Exception {
        // Setting reuse before bind lets the fixed port be bound again soon after an earlier run
        // released it.
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 6667));
        // accept fails after 5 s if the client never connects.
        server.setSoTimeout(5000);
        IRCConnectorThread irc = new IRCConnectorThread(RuntimeEnvironment.getApplication(), "127.0.0.1", "nick", "global");
        irc.start();
        Socket s = server.accept();
        s.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);

        // Lines end with CRLF as in IRC; the client's USER and NICK lines are read after this
        // first server line.
        out.print(":srv NOTICE AUTH :*** Found your hostname\r\n");
        out.flush();
        assertEquals("USER nick localhost 127.0.0.1 :nick", in.readLine());
        assertEquals("NICK nick", in.readLine());
        // Registered but not yet welcomed, the client does not report itself connected.
        assertFalse(irc.isConnected());

        // The 001 reply is followed by the channel join, with a # added to the channel name.
        out.print(":srv 001 nick :Welcome to the test IRC network\r\n");
        out.flush();
        assertEquals("JOIN #global", in.readLine());
        // The connected flag may change on the client's thread after the JOIN line is written, so
        // it is polled rather than asserted at once.
        waitFor(irc, true);
        assertTrue(irc.isConnectionActive());

        out.print("PING :abc123\r\n");
        out.flush();
        assertEquals("PONG abc123", in.readLine());

        irc.sendMessage("global", "hi all");
        assertEquals("PRIVMSG #global :hi all", in.readLine());
        // an incoming message is read and the session goes on
        out.print(":bob!b@h PRIVMSG #global :hello\r\nPING :x2\r\n");
        out.flush();
        assertEquals("PONG x2", in.readLine());
        // ping sends the nick as its token.
        irc.ping();
        assertEquals("PING nick", in.readLine());

        // paused: nothing is sent; resumed: messages flow again
        irc.connectionPause();
        // The message sent while paused is dropped: the next line read is the JOIN, not this
        // PRIVMSG.
        irc.sendMessage("global", "lost");
        irc.connectionResume();
        irc.joinGang("gang");
        assertEquals("JOIN #gang", in.readLine());

        irc.disconnect();
        // Waits up to 5 s for the client thread to end.
        irc.join(5000);
        assertFalse(irc.isAlive());
        assertFalse(irc.isConnected());
        // readLine returns null once the client has closed its side.
        assertNull(in.readLine());
        s.close();
        server.close();
    }

    private static void waitFor(IRCConnectorThread irc, boolean connected) throws InterruptedException {
        // Polls every 20 ms for up to 250 rounds, about 5 s, then asserts so a timeout reports the
        // final state.
        for (int i = 0; i < 250 && irc.isConnected() != connected; i++) Thread.sleep(20);
        assertEquals(connected, irc.isConnected());
    }
}
