/*
 * Sends one UDP datagram on its own thread and waits for at most one reply, which it reports
 * through OnResponseListener. run sends the message bytes to addr and prt, then waits up to the
 * timeout (5000 ms from the public constructor) for a packet of up to 64 KiB. A reply of exactly
 * "PONG" is reported as the replier's address and port, any other reply as its text, and a timeout
 * or any failure as null.
 */
package net.lanrelor.pmlib.net.socket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class UDPClientThread extends Thread {

    private static final int TIMEOUT = 5000;

    private static final int BUFFER_SIZE = 1024 * 64;

    private String msg;
    private InetAddress addr;
    private int prt;
    private int time;
    /**
     * Must be set before start for a broadcast address to be accepted by the socket.
     */
    private boolean broadcast = false;

    private OnResponseListener onResponseListener;

    private UDPClientThread(InetAddress addr, int port, String message, int timeout) {
        try {
            msg = message;
            this.addr = addr;
            prt = port;
            time = timeout;
        } catch (Exception ignored) {
        }

    }

    public UDPClientThread(InetAddress addr, int port, String message) {
        this(addr, port, message, TIMEOUT);
    }

    public void setOnResponseListener(OnResponseListener callback) {
        this.onResponseListener = callback;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public void run() {

        DatagramSocket socket = null;
        try {

            socket = new DatagramSocket();
            socket.setBroadcast(broadcast);
            // Encoded with the platform default charset.
            byte[] buf = msg.getBytes();

            DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, prt);
            socket.send(packet);

            buf = new byte[BUFFER_SIZE];
            packet = new DatagramPacket(buf, buf.length);
            // The timeout applies only to receive; when it expires, response stays null.
            socket.setSoTimeout(time);
            String response = null;

            try {
                socket.receive(packet);

                // Only the received length is decoded, because the buffer is larger than most
                // replies.
                String r = new String(packet.getData(), 0, packet.getLength());

                // a PONG answer is reported as the sender's address
                response = r.equals("PONG")
                        ? packet.getAddress().getHostAddress() + ":" + packet.getPort()
                        : r;
            } catch (SocketTimeoutException ignored) {
            } finally {
                socket.close();
            }
            // The listener runs on this worker thread, not on the thread that started it.
            onResponseListener.onResponse(response);
        } catch (Exception ignored) {
            if (socket != null) {
                socket.close();
            }
            onResponseListener.onResponse(null);
        }
    }

    public interface OnResponseListener {
        void onResponse(String response);
    }

}
