/*
 * Runs an IRC client on its own thread: run opens a socket to the host on port 6667 and reads
 * server lines until the stream ends, a read fails or mRunning is cleared. Each line goes to
 * manageEvent, which sends USER and NICK after the server's hostname notice, answers PING with
 * PONG, and on the welcome line joins the global channel and sets mConnected and mActive. The
 * join, ping and sendMessage methods write through the shared mWriter via sendCmd, so they send
 * nothing until run has created it. mActive gates outgoing chat messages and incoming PRIVMSG
 * handling, and pausing or resuming only flips it.
 */
package net.lanrelor.pmlib.net.socket;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IRCConnectorThread extends Thread {

    private static final String TAG = "IRCConnectorThread";

    /**
     * IRC lines end with a carriage return and line feed, and sendCmd appends this to every
     * command.
     */
    private static final String ENDLINE = "\r\n";
    private final String mNickname;
    private final String mHost;
    private final String mGlobalChannel;
    private BufferedWriter mWriter;
    private BufferedReader mReader;

    private boolean mRunning;
    private boolean mConnected;
    private final int mPort = 6667;
    private String mCityChannel;
    private String mGangChannel;
    private String mGangAffChannel;
    private Context mCtx;
    /**
     * Set together with mConnected on the welcome line and cleared by disconnect or pause;
     * connectionResume can set it again without a new welcome line.
     */
    private boolean mActive;

    public IRCConnectorThread(Context ctx, String host, String nickname, String globalChannel) {
        mCtx = ctx;
        mHost = host;
        mNickname = nickname;
        mGlobalChannel = globalChannel;
    }
    @Override
    public void run() {
        connect();
    }

    private void connect() {

        try {
            // The Socket constructor blocks this thread until the connection is made; if it fails,
            // the outer catch skips straight to clearing both flags.
            Socket tchatSocket = new Socket(mHost, mPort);
            mRunning = true;
            mConnected = false;
            mActive = false;
            // Reader and writer use the platform default charset.
            mReader = new BufferedReader(new InputStreamReader(tchatSocket.getInputStream()));
            mWriter = new BufferedWriter(new OutputStreamWriter(tchatSocket.getOutputStream()));

            String event;
            while (mRunning) {
                // A read error ends the loop. An exception while handling one line is dropped, and
                // the loop goes on for as long as mRunning stays true.
                try {
                    event = mReader.readLine();
                    if (event == null) {
                        // the server closed the connection
                        mRunning = false;
                    } else {
                        manageEvent(event);
                    }
                } catch (IOException e) {
                    mRunning = false;
                } catch (Exception e) {
                }
            }

            tchatSocket.close();
        } catch (Exception e1) {
        }

        // Reached whether the loop ended or the socket never opened, so isConnected returns false
        // once run has returned.
        mConnected = false;
        mActive = false;
    }

    private void manageEvent(String event) {
        if (event == null) return;

        // Registration is sent only after the server's hostname lookup notice, whichever way the
        // lookup went.
        if (event.contains("Couldn't resolve your hostname") ||
                event.contains("Found your hostname")) {
            sendCmd("USER " + mNickname + " localhost " + mHost + " :" + mNickname);
            sendCmd("NICK " + mNickname);
        } else if (event.contains("Closing Link")) {
            disconnect();
        } else if (event.contains("Welcome to")) {
            joinCity(mGlobalChannel);
            mConnected = true;
            mActive = true;
        } else if (event.startsWith("PING")) {
            // The token after "PING :" is echoed back, so "PING :abc" gives "PONG abc"; readLine
            // has already removed the line end.
            sendCmd("PONG " + event.replace("PING :", "").replace(ENDLINE, ""));
        } else if (event.contains("PRIVMSG") && mActive) {
            // manage message event
            Pattern pat = Pattern.compile("PRIVMSG #(.*) :(.*)");
            Matcher mat = pat.matcher(event);
            if (mat.find()) {
                String user = mat.group(1);
                String msg = mat.group(2);
                if (mCtx != null && user != null && user.length() > 0 && msg != null && msg.length() > 0) {
                    // incoming messages are not processed yet
                }
            }
        }

    }

    /**
     * Each join method stores the channel and sends JOIN with a '#' prefix, so callers pass the
     * name without '#'.
     */
    public void joinGang(String gangChannel) {
        this.mGangChannel = gangChannel;
        String event = "JOIN #" + mGangChannel;
        sendCmd(event);
    }

    public void joinAffGang(String gangaff) {
        this.mGangAffChannel = gangaff;
        String event = "JOIN #" + mGangAffChannel;
        sendCmd(event);
    }

    public void joinCity(String cityChannel) {
        this.mCityChannel = cityChannel;
        String event = "JOIN #" + mCityChannel;
        sendCmd(event);
    }

    public void ping() {
        String event = "PING " + mNickname;
        sendCmd(event);
    }

    private void sendCmd(String event) {
        // Commands sent before run has created the writer are dropped without notice, as are null
        // or empty ones.
        if (mWriter == null || event == null || event.length() <= 0) return;
        try {
            mWriter.write(event + ENDLINE);
            mWriter.flush();
        } catch (IOException e) {
            // A write failure tears down the whole connection, which also ends the read loop in
            // run.
            disconnect();
        }
    }

    public void sendMessage(String channel, String message) {
        // Skipped while paused or before the welcome line; the channel gets a '#' prefix as in the
        // join methods.
        if (mActive && channel != null && channel.length() > 0 && message != null && message.length() > 0)
            sendCmd("PRIVMSG #" + channel + " :" + message);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Closing the socket's streams also closes the socket, so a readLine blocked in run fails and
     * the loop stops.
     */
    public void disconnect() {
        mRunning = false;
        try {
            if (mWriter != null) mWriter.close();
        } catch (IOException ignored) {
        }
        try {
            if (mReader != null) mReader.close();
        } catch (IOException ignored) {
        }
        mCtx = null;
        mConnected = false;
        mActive = false;
    }

    /**
     * Only stops chat in both directions; the socket stays open and PINGs are still answered.
     */
    public void connectionPause() {
        mActive = false;
    }

    public void connectionResume() {
        mActive = true;
    }

    public boolean isConnectionActive() {
        return mActive;
    }
}
