/*
 * Runs radio playback as an Android service that switches between two players: the Vitamio
 * MediaPlayer for URLs ending in .mp3 or containing .m3u8, and the aacdecoder MultiPlayer for
 * every other URL. onStartCommand reads the stream URL and station id from the intent, loads the
 * station from the database, starts playback and sends a hit request to the server. playRadio
 * resolves .m3u playlists on a worker thread and then posts to the main-thread handler, which
 * starts the chosen player. Callbacks from both players refresh a foreground notification and,
 * while PlayerFragment is open, its static views. A call-state listener stops playback during
 * phone calls and resumes it afterwards, using a saved preference flag.
 */
package selvilio.com.radyouygulamasi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import database.Database;

import fragments.PlayerFragment;

import io.vov.vitamio.MediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import models.Istasyon;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import utils.CustomHttpClient;
import utils.NotificationIntentReceiver;
import utils.ParserM3UToURL;
import utils.Utils;
import utils.WidgetUtils;

public class MusicPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
    /**
     * Stays null if construction threw UnsatisfiedLinkError in initMediaPlayer; onStartCommand
     * tries to build it again.
     */
    private MediaPlayer mMediaPlayer;
    private StreamBinder mBinder;
    /**
     * Set only by pauseRadio after pausing the MediaPlayer; while true, the next playRadio resumes
     * that player and ignores its url argument.
     */
    private boolean mIsMP3Pause = false;
    /**
     * Latest StreamTitle metadata after HTML stripping; null until the first metadata arrives.
     */
    private String mRadioTitle;
    /**
     * Created on the main thread in onCreate; the worker thread in playRadio and the
     * playerException callback post to it, so MediaPlayer calls run on that thread.
     */
    private Handler mHandler;
    private MultiPlayer mPlayer;
    private PlayerCallback mPlayerCallback;
    /**
     * Records what was requested, not confirmed playback: playRadio sets it before either player
     * has actually started.
     */
    private boolean mIsPlaying = false;
    private static final String TAG = "MusicPlayerSevices";
    public static final String PLAY_THIS_ONE = "PlayThisOne";
    public static final String NOTIFICATION = "com.radio.intent.notification.musicplayer";
    public static final String STATUS = "STATUS";
    public static final String STATUS_BUFFERING = "Buffering";
    public static final String STATUS_PLAYING = "Çalıyor";
    public static final String STATUS_STOPPED = "Durduruldu";
    public static final String STATUS_SERVICE_STARTED = "ServiceStarted";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * instance is alive.
     */
    public static MusicPlayerService mps = null;
    public boolean running = false;
    public Istasyon istasyon;
    public Database db;
    public PhoneStateListener phoneStateListener;
    /**
     * Last URL received in onStartCommand, reused by the call listener, pauseRadio, the
     * playerException fallback and izlenmeArtir.
     */
    public String yayinurl;


    public void onCreate() {

        db = new Database(this);

        mBinder = new StreamBinder();
        initMusicPlayer();
        initMediaPlayer();
        super.onCreate();
        mHandler = new Handler();
        running = true;
        mps = this;
        Log.d(TAG, "onCreate complete");

        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                // The "fromCall" preference records that a call interrupted playback. For example,
                // ringing, then off-hook, then idle stops once, then sees "true" at idle, replays
                // yayinurl and resets the flag. A call while the radio is stopped or paused, or
                // idle with no earlier call, does nothing.
                if ((state == TelephonyManager.CALL_STATE_RINGING) && isPlaying()) {
                    stopRadio();
                    Utils.savePrefs(getApplicationContext(), "fromCall", "true");
                } else if ((state == TelephonyManager.CALL_STATE_OFFHOOK) && isPlaying()) {
                    stopRadio();
                    Utils.savePrefs(getApplicationContext(), "fromCall", "true");
                } else if ((state == TelephonyManager.CALL_STATE_IDLE) && Utils.getPrefValue(getApplicationContext(), "fromCall", "false").equals("true")) {
                    playRadio(yayinurl);
                    Utils.savePrefs(getApplicationContext(), "fromCall", "false");
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // The same listener object is unregistered with LISTEN_NONE in onDestroy, so it must stay
        // in the field.
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null)
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void initMediaPlayer() {
        try {
            // On UnsatisfiedLinkError only a toast is shown and mMediaPlayer stays null.
            mMediaPlayer = new MediaPlayer(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
        } catch (UnsatisfiedLinkError e) {
            Toast.makeText(getApplicationContext(), "İnternet bağlantınızla ilgili bir sorun var lütfen test edip yeniden uygulamızı açınız", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These checks make a repeated start command reuse the existing binder and players instead
        // of building new ones.
        if (mBinder == null)
            mBinder = new StreamBinder();
        if (mPlayer == null)
            initMusicPlayer();
        if (mMediaPlayer == null) {
            initMediaPlayer();
        }
        // START_NOT_STICKY below means the system does not restart the service with a null intent,
        // but the extras must still be present. getInt yields 0 when yayinid is missing.
        yayinurl = intent.getExtras().getString("yayinurl");
        int yayinid=intent.getExtras().getInt("yayinid");

        // sendNotification reads the station name from istasyon, so it has to be set before any
        // player callback posts a notification.
        istasyon=db.getIstasyon(yayinid);

        playRadio(yayinurl);
        // Runs on every start command, including a repeat of the same URL.
        izlenmeArtir();
        Log.d(TAG, "onStartCommand complete");
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both players are stopped. The released MediaPlayer cannot be reused after this point;
        // it is null when it could not be built.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        mPlayer.stop();
        mps = null;
        running = false;
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null)
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        Log.i("RADIO", "I have destroyed the service");
    }

    /**
     * When a MediaPlayer pause is pending, it resumes that player at once. Otherwise a new thread
     * checks connectivity; with no connected network it ends silently and nothing plays.
     */
    public void playRadio(final String url) {
        if (mIsMP3Pause) {
            mMediaPlayer.start();
            mIsMP3Pause = false;
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager
                            connectivityManager = (ConnectivityManager)
                            getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                    } else {
                        final String finalurl;
                        // .m3u8 must be tested first because it also contains ".m3u":
                        // "stream.m3u8" is kept as is, while "list.m3u" is resolved by
                        // ParserM3UToURL.parse, which runs on this worker thread and not the main
                        // one.
                        if (url.contains(".m3u8")) {
                            finalurl = url;
                        } else if (url.contains(".m3u")) {
                            finalurl = ParserM3UToURL.parse(url);
                        } else {
                            finalurl = url;
                        }
                        Log.d("finalurl", finalurl);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mIsPlaying = true;
                                // Before the MediaPlayer starts, the MultiPlayer is stopped so the
                                // two never play together; any URL that fails both tests goes to
                                // the MultiPlayer.
                                if (finalurl.endsWith(".mp3") || finalurl.contains(".m3u8")) {
                                    Log.d(TAG, "Start media player");
                                    mPlayer.stop();
                                    try {
                                        // reset returns the player to its idle state, which
                                        // setDataSource needs when an earlier stream was loaded.
                                        mMediaPlayer.reset();
                                        mMediaPlayer.setDataSource(finalurl);
                                        // On info code 704 the listener calls audioTrackInit and
                                        // hands the returned size to audioInitedOk; returning
                                        // false leaves the event unconsumed.
                                        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                            @Override
                                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                                switch (what) {
                                                    case 704:
                                                        long buffersize = mMediaPlayer.audioTrackInit();
                                                        mMediaPlayer.audioInitedOk(buffersize);
                                                        break;
                                                }
                                                return false;
                                            }
                                        });
                                        // prepareAsync returns immediately; onPrepared later
                                        // starts playback and posts the playing notification.
                                        // Exceptions here are only printed.
                                        mMediaPlayer.prepareAsync();
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    mIsMP3Pause = false;
                                } else {
                                    Log.d(TAG, "Start multi player");
                                    // playAsync returns at once; start, stop, metadata and failure
                                    // are reported later through mPlayerCallback.
                                    mPlayer.playAsync(finalurl);
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }
    /**
     * Picks the player from mMediaPlayer.isPlaying() alone: when the MediaPlayer is not actively
     * playing, the MultiPlayer gets the stop call. mIsMP3Pause is left unchanged.
     */
    public void stopRadio() {
        mIsPlaying = false;
        if (mMediaPlayer.isPlaying()) {
            Log.d(TAG, "Stop media player");
            mMediaPlayer.stop();
        } else {
            Log.d(TAG, "Stop multi player");
            mPlayer.stop();
        }
    }
    /**
     * Acts as a toggle on mIsPlaying. A playing MediaPlayer is paused and resumes later from the
     * same point. The MultiPlayer is stopped instead, so the next play reconnects to yayinurl from
     * scratch.
     */
    public void pauseRadio() {
        if (isPlaying()) {
            mIsPlaying = false;
            if (mMediaPlayer.isPlaying()) {
                Log.d(TAG, "Pause media player");
                mIsMP3Pause = true;
                mMediaPlayer.pause();
            } else {
                Log.d(TAG, "Stop multi player");
                mPlayer.stop();
            }
        } else {
            mIsPlaying = true;
            playRadio(yayinurl);
        }
    }
    /**
     * Returns null until the MultiPlayer has delivered a StreamTitle.
     */
    public String getRadioTitle() {
        return mRadioTitle;
    }
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * The null guard makes this idempotent, so the callback, the URL handler factory and the
     * MultiPlayer are set up once per service instance.
     */
    private void initMusicPlayer() {
        if (mPlayer == null) {
            mPlayerCallback = new PlayerCallback() {
                @Override
                public void playerStarted() {
                    // MultiPlayer callbacks do not arrive on the UI thread, so view work goes
                    // through runOnUiThread on PlayerFragment.ctx, which is cast to MainActivity.
                    sendNotification(STATUS, STATUS_PLAYING);
                    if (PlayerFragment.isOpened) {
                        ((MainActivity) PlayerFragment.ctx).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                    }
                }
                @Override
                public void playerPCMFeedBuffer(final boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
                    if (PlayerFragment.isOpened) {
                        if (isPlaying) {
                            ((MainActivity) PlayerFragment.ctx).runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            PlayerFragment.buffering_tv.setVisibility(View.GONE);

                                        }
                                    });
                        }
                    }
                }
                // Replaces the notification text with the stopped status; perf is only logged.
                @Override public void playerStopped(int perf) {
                    Log.d("perf", String.valueOf(perf));
                    sendNotification(STATUS,STATUS_STOPPED);
                    ((MainActivity) PlayerFragment.ctx).runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (PlayerFragment.isOpened) {
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                    }
                                }
                            });
                }
                // Falls back to the MediaPlayer when the MultiPlayer fails, retrying the raw
                // yayinurl rather than a playlist-resolved URL, with the work posted to the main
                // handler.
                @Override public void playerException(Throwable t) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsPlaying = true;
                            mMediaPlayer.reset();
                            try {
                                mMediaPlayer.setDataSource(yayinurl);
                                mMediaPlayer.prepareAsync();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // onPrepared starts playback once preparation is done
                            mIsMP3Pause = false;
                        }
                    });
                }
                @Override public void playerMetadata(String key, String value) {
                    // Only the StreamTitle key is used. Its HTML-stripped value becomes the
                    // notification text, and the fragment label is updated 3000 ms later, and only
                    // if the title is not empty.
                    if (key != null && key.equals("StreamTitle")) {
                        mRadioTitle = Utils.stripHtml(value);
                        Log.d("artist",mRadioTitle);
                        sendNotification(STATUS,mRadioTitle);
                        if (PlayerFragment.isOpened) {
                            ((MainActivity) PlayerFragment.ctx).runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!mRadioTitle.equals("")) {
                                                        PlayerFragment.artist_tv.setVisibility(View.VISIBLE);
                                                        PlayerFragment.artist_tv.setText(mRadioTitle);
                                                    }
                                                }
                                            }, 3000);
                                        }
                                    });
                        }
                    }
                }
                @Override
                public void playerAudioTrackCreated(AudioTrack atrack) {
                }
            };

            try {
                // The JVM accepts this factory only once, so a second call throws; catching
                // Throwable keeps that from stopping player creation. The factory returns an
                // IcyURLStreamHandler for "icy" and null otherwise, so other protocols fall back
                // to their default handlers.
                URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                    public URLStreamHandler createURLStreamHandler(String protocol) {
                        Log.d(TAG, "Asking for stream handler for protocol: '" + protocol + "'");
                        return "icy".equals(protocol) ? new IcyURLStreamHandler() : null;
                    }
                });
            } catch (Throwable t) {
                Log.w(TAG, "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
            }
            mPlayer = new MultiPlayer(mPlayerCallback);
        }
    }
    /**
     * onBind returns this, so clients bound in the same process can call getService and use the
     * instance directly.
     */
    public class StreamBinder extends Binder {
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    /**
     * key is unused and value becomes the content text. Each call builds a new notification and
     * calls startForeground with id 1, which keeps the service in the foreground and replaces the
     * earlier notification. The two broadcast intents share request code 0 but have different
     * actions, so they stay separate PendingIntents.
     */
    private void sendNotification(String key, String value) {
        Intent kapatIntent = new Intent(this, NotificationIntentReceiver.class);
        kapatIntent.setAction(WidgetUtils.SERVIS_KAPAT);
        PendingIntent piKapat = PendingIntent.getBroadcast(this, 0, kapatIntent, 0);

        Intent duraklatIntent = new Intent(this, NotificationIntentReceiver.class);
        duraklatIntent.setAction(WidgetUtils.SERVIS_DURAKLAT);
        PendingIntent piDuraklat = PendingIntent.getBroadcast(this, 0, duraklatIntent, 0);

        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.putExtra("fromnotification", "yes");
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(istasyon.getIstasyonAdi())
                .setContentText(value)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("Selvilio Dinle")
                .addAction(R.drawable.cancel30, "Kapat", piKapat)
                .addAction(R.drawable.play1, "Oynat/Durdur", piDuraklat)
                .setContentIntent(pi)
                .build();
        startForeground(1, notification);
    }
    /**
     * Starts playback once asynchronous preparation is done and shows the playing status.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        sendNotification(STATUS,STATUS_PLAYING);
    }
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, final int percent) {
        // While mIsPlaying is false, it shows the percentage on the UI thread, so 45 becomes
        // "Buffering %45". Otherwise it hides the label from the calling thread.
        if (PlayerFragment.isOpened) {
            if (!isPlaying()) {
                ((MainActivity) PlayerFragment.ctx).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                PlayerFragment.buffering_tv.setVisibility(View.VISIBLE);
                                PlayerFragment.buffering_tv.setText("Buffering %" + String.valueOf(percent));
                            }
                        });
            } else {
                PlayerFragment.buffering_tv.setVisibility(View.GONE);
            }
        }
    }
    /**
     * stopSelf leads to onDestroy, which stops and releases both players and unregisters the call
     * listener.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        Toast.makeText(getApplicationContext(), "Yayınla ilgili bir hata var, daha sonra tekrar deneyiniz", Toast.LENGTH_LONG).show();
        sendNotification(STATUS,STATUS_STOPPED);
        stopSelf();
        return false;
    }


    public static MusicPlayerService getInstance() {
        return mps;
    }

    public Istasyon getIstasyon() {
        return istasyon;
    }


    /**
     * Sends a GET to base_url + "/izlendi/" + md5(yayinurl) off the main thread and does not wait
     * for it. The response body is only logged, and it is null when the request throws.
     */
    public void izlenmeArtir() {
        class HttpAsyncTask extends AsyncTask<String, String, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {

                String result = null;
                CustomHttpClient httpclient = CustomHttpClient.getCustomHttpClient();
                // The URL is sent only as its MD5 hex, so the same stream URL always maps to the
                // same path.
                HttpGet httpGet = new HttpGet(getString(R.string.base_url) + "/izlendi/" + md5(yayinurl));
                InputStream inputStream = null;
                StringBuilder builder = null;
                try {
                    HttpResponse httpResponse = httpclient.execute(httpGet);
                    inputStream = httpResponse.getEntity().getContent();
                    BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputStream));
                    builder = new StringBuilder();
                    String responseLineStr = null;
                    while ((responseLineStr = bufferreader.readLine()) != null) {
                        builder.append(responseLineStr);
                    }
                    bufferreader.close();
                    inputStream.close();
                    result = builder.toString();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Releases the connection that a failed read left open
                    httpGet.abort();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.d("result",String.valueOf(result));
            }
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask();
        asyncTask.execute();
    }

    /**
     * BigInteger(1, ...) reads the digest as a positive number, and toString(16) gives lowercase
     * hex without leading zeros, so a digest whose first byte is 0x0f yields a string that starts
     * with "f" and is under 32 characters. Returns "" when MD5 is unavailable; a null input throws
     * NullPointerException.
     */
    public static String md5(String input) {
        String md5;
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //Update input string in message digest
            digest.update(input.getBytes());
            //Converts message digest value in base 16 (hex)
            md5 = new BigInteger(1, digest.digest()).toString(16);
            Log.d("md5string = " + input, md5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = "";
        }
        return md5;
    }

}
