/*
 * Stand-in for Vitamio's MediaPlayer, a native player that can't run on the JVM: it decodes
 * nothing and plays no sound. prepareAsync opens the data source on a worker thread and reads
 * until its buffer is full or the source ends, reporting onBufferingUpdate as it goes, then the
 * audio-track info (704) and onPrepared, or onError when the source can't be read, all through
 * the main looper. The other calls move the player between the states that isPlaying reflects;
 * start() before the player is prepared puts it in its error state and reports onError, as
 * Android's media players do.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MediaPlayer {

    private static final String TAG = "VitamioMediaPlayer";
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int INVALID_OPERATION = -38;
    private static final int INFO_AUDIO_TRACK = 704;
    private static final int BUFFER_BYTES = 32 * 1024;

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, ERROR, END }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /**
     * Listeners always run on the main looper here, whichever thread created the player, while the
     * library's player posts them to the looper of the creating thread when that thread has one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private State state = State.IDLE;
    private String path;
    /** Raised by every reset, stop and release, so a preparation they overtake reports nothing. */
    private int generation;
    private long bufferedBytes;
    private OnPreparedListener onPreparedListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    public MediaPlayer(Context context) {
        Log.d(TAG, "created for " + context.getPackageName());
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public synchronized void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (state != State.IDLE)
            throw new IllegalStateException("setDataSource in state " + state);
        if (path == null)
            throw new IllegalArgumentException("no data source");
        this.path = path;
        state = State.INITIALIZED;
    }

    public synchronized void prepareAsync() throws IllegalStateException {
        if (state != State.INITIALIZED && state != State.STOPPED)
            throw new IllegalStateException("prepareAsync in state " + state);
        state = State.PREPARING;
        final int preparing = ++generation;
        final String source = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                buffer(preparing, source);
            }
        }, TAG).start();
    }

    private void buffer(final int preparing, String source) {
        long read = 0;
        try {
            URLConnection connection = new URL(source).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400)
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + source);
            InputStream in = connection.getInputStream();
            try {
                byte[] chunk = new byte[4096];
                int n;
                // Reading stops once BUFFER_BYTES (32 KB) has arrived, and the connection is then
                // closed, so no buffering updates follow onPrepared; the library's player keeps
                // reading and buffering the stream while it plays.
                while (read < BUFFER_BYTES && (n = in.read(chunk)) > 0 && isCurrent(preparing)) {
                    read += n;
                    final int percent = (int) Math.min(100, read * 100 / BUFFER_BYTES);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCurrent(preparing) && onBufferingUpdateListener != null)
                                onBufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, percent);
                        }
                    });
                }
            } finally {
                in.close();
            }
            if (read == 0)
                throw new IOException("nothing to play at " + source);
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + source + ": " + e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent(preparing) && onErrorListener != null)
                        onErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                }
            });
            return;
        }
        final long buffered = read;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCurrent(preparing))
                    return;
                bufferedBytes = buffered;
                if (onInfoListener != null)
                    onInfoListener.onInfo(MediaPlayer.this, INFO_AUDIO_TRACK, 0);
                synchronized (MediaPlayer.this) {
                    state = State.PREPARED;
                }
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared(MediaPlayer.this);
            }
        });
    }

    private synchronized boolean isCurrent(int preparing) {
        return generation == preparing && state == State.PREPARING;
    }

    /** Starts or resumes playback once prepared; called in another state, it is an error. */
    public synchronized void start() {
        if (state == State.PREPARED || state == State.PAUSED || state == State.STARTED) {
            state = State.STARTED;
        } else if (state != State.END) {
            Log.w(TAG, "start called in state " + state);
            generation++;
            state = State.ERROR;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onErrorListener != null)
                        onErrorListener.onError(MediaPlayer.this, INVALID_OPERATION, 0);
                }
            });
        }
    }

    public synchronized void pause() {
        if (state == State.STARTED)
            state = State.PAUSED;
    }

    public synchronized void stop() {
        if (state == State.PREPARING || state == State.PREPARED || state == State.STARTED || state == State.PAUSED) {
            generation++;
            state = State.STOPPED;
        }
    }

    public synchronized void reset() {
        generation++;
        path = null;
        state = State.IDLE;
    }

    public synchronized void release() {
        generation++;
        state = State.END;
        onPreparedListener = null;
        onBufferingUpdateListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    public synchronized boolean isPlaying() {
        return state == State.STARTED;
    }

    /** Sizes the audio track for what was buffered while preparing. */
    public long audioTrackInit() {
        return bufferedBytes;
    }

    public void audioInitedOk(long bufferSize) {
        Log.d(TAG, "audio track ready, " + bufferSize + " bytes");
    }
}
