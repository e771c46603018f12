/*
 * Stand-in for the aacdecoder library's MultiPlayer (a native AAC decoder that can't run on the
 * JVM): it decodes nothing and plays no sound. playAsync reads the stream on a worker thread,
 * asking for ICY metadata, and reports to its PlayerCallback: playerStarted once connected,
 * playerPCMFeedBuffer as data comes, playerMetadata for each key of each metadata block (such as
 * StreamTitle), playerStopped on stop() or at the end of the stream, and playerException when
 * the stream can't be opened, is neither MP3 nor AAC, or breaks off.
 */
package com.spoledge.aacdecoder;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {

    private static final String TAG = "MultiPlayer";
    private static final Pattern METADATA = Pattern.compile("(\\w+)='(.*?)';");
    private static final int BUFFER_CAPACITY_MS = 1500;

    private final PlayerCallback playerCallback;
    private Playback playback;

    public MultiPlayer(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public synchronized void playAsync(String url) {
        stop();
        playback = new Playback(url);
        new Thread(playback, TAG).start();
    }

    public synchronized void stop() {
        if (playback != null) {
            playback.stopped = true;
            playback = null;
        }
    }

    private class Playback implements Runnable {
        private final String url;
        volatile boolean stopped;

        Playback(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            long audioBytes = 0;
            int bytesPerMs = 16;
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400)
                    throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + url);
                String type = connection.getContentType();
                if (type != null && !type.startsWith("audio/mpeg") && !type.startsWith("audio/aac"))
                    throw new IOException("unsupported stream type " + type + " at " + url);
                int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
                bytesPerMs = Math.max(1, connection.getHeaderFieldInt("icy-br", 128) / 8);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                try {
                    playerCallback.playerStarted();
                    byte[] audio = new byte[metaint > 0 ? metaint : 8192];
                    while (!stopped) {
                        int n = metaint > 0 ? readFully(in, audio) : in.read(audio);
                        if (n <= 0)
                            break;
                        audioBytes += n;
                        playerCallback.playerPCMFeedBuffer(true, Math.min(BUFFER_CAPACITY_MS, n / bytesPerMs), BUFFER_CAPACITY_MS);
                        if (metaint > 0 && !stopped)
                            readMetadata(in);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                if (!stopped) {
                    Log.w(TAG, "cannot play " + url + ": " + e);
                    playerCallback.playerException(e);
                    return;
                }
            }
            // perf: how many milliseconds of audio the stream delivered
            playerCallback.playerStopped((int) (audioBytes / bytesPerMs));
        }

        private int readFully(DataInputStream in, byte[] audio) throws IOException {
            try {
                in.readFully(audio);
                return audio.length;
            } catch (EOFException e) {
                return 0;
            }
        }

        private void readMetadata(DataInputStream in) throws IOException {
            int length = in.read() * 16;
            if (length <= 0)
                return;
            byte[] block = new byte[length];
            in.readFully(block);
            Matcher matcher = METADATA.matcher(new String(block, StandardCharsets.UTF_8));
            while (matcher.find()) {
                playerCallback.playerMetadata(matcher.group(1), matcher.group(2));
            }
        }
    }
}
