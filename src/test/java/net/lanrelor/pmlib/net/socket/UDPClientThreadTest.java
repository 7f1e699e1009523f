/*
 * Sends one datagram from UDPClientThread to a local DatagramSocket and checks what the client
 * hands to its listener for the reply. The exchange helper plays the server: it receives the
 * client's packet, checks its text, replies to the sender's address and waits for the client
 * thread to finish.
 */
package net.lanrelor.pmlib.net.socket;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.lanrelor.pmlib.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One datagram out and one reply back, against a local DatagramSocket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppManager.class)
public class UDPClientThreadTest {

    @Test
    public void replies() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port; the 5 s timeout keeps receive from blocking forever.
        DatagramSocket server = new DatagramSocket(0, lo);
        server.setSoTimeout(5000);
        // a PONG comes back as the sender's address, any other reply as its text
        assertEquals("127.0.0.1:" + server.getLocalPort(), exchange(server, lo, "PING", "PONG"));
        assertEquals("the answer", exchange(server, lo, "question", "the answer"));
        server.close();
    }

    private static String exchange(DatagramSocket server, InetAddress lo, String msg, String reply) throws Exception {
        // Starts as "unset" so a listener that never fires shows up as that value in the failing
        // assertion.
        final String[] result = {"unset"};
        UDPClientThread client = new UDPClientThread(lo, server.getLocalPort(), msg);
        client.setOnResponseListener(new UDPClientThread.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                result[0] = response;
            }
        });
        client.start();
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        server.receive(p);
        assertEquals(msg, new String(p.getData(), 0, p.getLength()));
        byte[] out = reply.getBytes();
        // Replying to the packet's socket address reaches the client's own ephemeral port.
        server.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
        // Waits up to 5 s for the client thread to end before the result is read.
        client.join(5000);
        return result[0];
    }
}
