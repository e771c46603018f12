/*
 * Shows the selected radio station's logo, name, slogan, listen count and like count, and handles
 * play, previous, next, share, rate, favourite and close taps. onCreateView takes the station from
 * the running MusicPlayerService if there is one, otherwise the first database station, and fills
 * the views. yeniIstasyon repeats that fill for a newly chosen station, stops the service and
 * starts it again after 500 ms. Favourite taps update the local database, the shown count and
 * MainActivity's favourite counter, then report to the server through likeOrDislike, which sends
 * an md5 of the stream URL. A SettingsContentObserver keeps the volume seek bar in step with the
 * music stream volume while the view exists.
 */
package fragments;

import almira.androidradyo.com.R;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import database.Database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import models.Istasyon;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import selvilio.com.radyouygulamasi.MainActivity;
import selvilio.com.radyouygulamasi.MusicPlayerService;

import utils.CustomHttpClient;
import utils.Utils;

public class PlayerFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so they can be reached without a fragment reference; each onCreateView points them
     * at the views of the newest layout.
     */
    public static TextView buffering_tv, artist_tv;

    ImageView play_btn, next_btn, back_btn, share_btn, favourite_btn, rate_btn, close_btn, logo_iv, fav_selected_iv;

    TextView radyoadi_tv, slogan_tv, radyolike_tv, izlenme_tv;

    SeekBar seekbar;

    /**
     * Station currently on screen; yeniIstasyon replaces it, and the delayed start in yeniIstasyon
     * reads it when it runs.
     */
    public Istasyon istasyon;

    /**
     * Id that previous and next step through with db.getIstasyon, so stepping assumes station ids
     * run from 1 up to the number of stations.
     */
    int yayinid;

    public Database db;

    ImageLoader imageLoader;

    /**
     * Set to true each time the view is created.
     */
    public static boolean isOpened = false;

    AudioManager audio;

    int curVolume;

    /**
     * Static context used by the delayed start in yeniIstasyon, which runs after the click handler
     * has returned.
     */
    public static Context ctx;

    /**
     * Kept so onDestroyView can unregister the same instance that onCreateView registered.
     */
    SettingsContentObserver observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.player_fragment, container, false);

        //ImageLoader settings
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
        // Initialises the shared ImageLoader singleton from the activity before any image is
        // displayed.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();


        //VolumeController settings
        audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        curVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        isOpened = true;
        ctx=getActivity();

        // Initialization settings

        logo_iv = (ImageView) view.findViewById(R.id.logo_iv);
        fav_selected_iv = (ImageView) view.findViewById(R.id.fav_iv);
        buffering_tv = (TextView) view.findViewById(R.id.buffering_tv);
        artist_tv = (TextView) view.findViewById(R.id.artist_tv);
        radyoadi_tv = (TextView) view.findViewById(R.id.selvilio_adi_tv);
        radyolike_tv = (TextView) view.findViewById(R.id.begenme_tv);
        slogan_tv = (TextView) view.findViewById(R.id.slogan_tv);
        izlenme_tv = (TextView) view.findViewById(R.id.izlenme_tv);
        seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        favourite_btn = (ImageView) view.findViewById(R.id.fav_btn);
        favourite_btn.setOnClickListener(this);
        play_btn = (ImageView) view.findViewById(R.id.play_btn);
        play_btn.setOnClickListener(this);
        close_btn = (ImageView) view.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        share_btn = (ImageView) view.findViewById(R.id.share_btn);
        share_btn.setOnClickListener(this);
        rate_btn = (ImageView) view.findViewById(R.id.rate_btn);
        rate_btn.setOnClickListener(this);
        next_btn = (ImageView) view.findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);
        back_btn = (ImageView) view.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        //Database settings
        db = new Database(getActivity());

        // A running service decides which station is shown, so the screen matches what is playing.
        if (MusicPlayerService.getInstance() != null) {
            istasyon = MusicPlayerService.getInstance().getIstasyon();
            yayinid = istasyon.getId();
        } else {
            // Requires at least one station in the database; an empty list makes get(0) throw.
            istasyon = db.getIstasyonlar().get(0);
            yayinid = istasyon.getId();
        }

        // Pause icon only while the service exists and reports playing; otherwise the play icon.
        if (MusicPlayerService.getInstance() != null) {
            if (MusicPlayerService.getInstance().isPlaying())
                play_btn.setImageResource(R.drawable.ic_pause_black);
            else
                play_btn.setImageResource(R.drawable.ic_play_black);
        } else {
            play_btn.setImageResource(R.drawable.ic_play_black);
        }


        imageLoader.displayImage(istasyon.getLogoURL(), logo_iv);
        radyoadi_tv.setText(istasyon.getIstasyonAdi());
        slogan_tv.setText(istasyon.getIstasyonSlogani());
        izlenme_tv.setText(istasyon.getIzlenme() + " dinleme");

        // Shown likes are likes minus dislikes, clamped at zero, plus one when the station is a
        // local favourite. Example: 5 likes and 7 dislikes give -2, clamped to 0, shown as 1 if
        // favourite.
        int fav = istasyon.getLike() - istasyon.getDislike();

        Log.d("favcount", fav + "");

        if (fav < 0) fav = 0;

        if (db.isFavourite(istasyon.getYayinURL())) {
            fav_selected_iv.setSelected(true);
            favourite_btn.setSelected(true);
            radyolike_tv.setText(String.valueOf(fav + 1));
        } else {
            fav_selected_iv.setSelected(false);
            favourite_btn.setSelected(false);
            radyolike_tv.setText(String.valueOf(fav));
        }

        // Seek bar range runs from 0 to the music stream's maximum, so progress maps directly to a
        // volume index.
        seekbar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekbar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // Flag 0 changes the volume without showing the system volume panel.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

        });


        // Watches every system setting, including descendants, so hardware volume key changes move
        // the seek bar. The observer is registered on each view creation and unregistered when
        // the view is destroyed.
        getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                observer = new SettingsContentObserver(getActivity(), new Handler()));


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the observer so it no longer touches this fragment's seek bar after the view
        // is gone.
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                // Moves to the previous id only while that id stays at or above 1, the first
                // station's id. The screen is updated before yayinid changes.
                if (yayinid - 1 >= 1) {
                    // Shows the previous station first and then decrements yayinid. At yayinid 1
                    // the check fails and nothing happens.
                    yeniIstasyon(db.getIstasyon(yayinid - 1));
                    yayinid--;
                }
                break;
            case R.id.play_btn:
                // With a service running, the icon is flipped and pauseRadio is called; otherwise
                // a new service is started with the station's URL and id, and the id is saved to
                // preferences.
                if (MusicPlayerService.getInstance() != null) {
                    if (MusicPlayerService.getInstance().isPlaying()) {
                        play_btn.setImageResource(R.drawable.ic_play_black);
                        MusicPlayerService.getInstance().pauseRadio();
                    } else {
                        play_btn.setImageResource(R.drawable.ic_pause_black);
                        MusicPlayerService.getInstance().pauseRadio();
                    }
                } else {
                    Intent radioService = new Intent(view.getContext(), MusicPlayerService.class);
                    radioService.putExtra("yayinurl", istasyon.getYayinURL());
                    radioService.putExtra("yayinid", istasyon.getId());
                    Utils.savePrefs(getActivity(),"yayinid",String.valueOf(istasyon.getId()));
                    getActivity().startService(radioService);
                }
                break;
            case R.id.next_btn:
                // Bounded by the station count: with 10 stations and yayinid 10, 11 exceeds 10 and
                // the tap is ignored.
                if (yayinid + 1 <= db.getIstasyonlar().size()) {
                    yeniIstasyon(db.getIstasyon(yayinid + 1));
                    yayinid++;
                    justStop();
                }
                break;
            case R.id.share_btn:

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name));
                // Share text ends with the app's store page link, built from the package name.
                share.putExtra(Intent.EXTRA_TEXT, "Binlerce selvilio elinin altında, tıkla hemen indir , sende bu ücretsiz harika uygulamayı kullan ! http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                startActivity(Intent.createChooser(share, "Paylaş!"));
                break;
            case R.id.fav_btn:

                // Unfavouriting deletes the local entry and sends tur 1, while favouriting stores
                // the station and sends tur 0. The shown count moves down or up by one.
                if (db.isFavourite(istasyon.getYayinURL())) {
                    fav_selected_iv.setSelected(false);
                    favourite_btn.setSelected(false);
                    db.deleteSong(istasyon.getYayinURL());
                    likeOrDislike(1, istasyon.getYayinURL());
                    // Keeps the shown count from going below zero: a shown 0 would give -1, so "0"
                    // is written instead.
                    if ((Integer.valueOf(radyolike_tv.getText().toString()) - 1) < 0)
                        radyolike_tv.setText("0");
                    else
                        radyolike_tv.setText(String.valueOf(Integer.valueOf(radyolike_tv.getText().toString()) - 1));

                    // MainActivity's static counter is set to the number of favourites now in the
                    // database.
                    MainActivity.fav_count_tv.setText(String.valueOf(db.getIstasyonlarFavori().size()));

                } else {
                    fav_selected_iv.setSelected(true);
                    favourite_btn.setSelected(true);
                    db.addIstasyonFavori(istasyon);
                    likeOrDislike(0, istasyon.getYayinURL());
                    MainActivity.fav_count_tv.setText(String.valueOf(db.getIstasyonlarFavori().size()));
                    radyolike_tv.setText(String.valueOf(Integer.valueOf(radyolike_tv.getText().toString()) + 1));
                }
                break;
            case R.id.rate_btn:

                new MaterialDialog.Builder(getActivity())
                        .title("Uygulamamızı Beğendin mi ?")
                        .content("Uygulamayı beğendiysen yalnızca 1 dk ni ayırarak bize destek olabilirsin. Teşekkürler..")
                        .positiveText("Hemen Oyla")
                        .negativeText("Şimdi Değil")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                dialog.cancel();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // Tries the store app's market URI first; if no activity handles
                                // it, the catch opens the web page instead.
                                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                                }
                                dialog.cancel();
                            }
                        })
                        .show();

                break;
            case R.id.close_btn:
                if (MusicPlayerService.getInstance() != null) {
                    // Stops the service if one exists; both branches then return to the home
                    // screen.
                    MusicPlayerService.getInstance().stopSelf();
                    ((MainActivity) view.getContext()).toHome();
                } else {
                    ((MainActivity) view.getContext()).toHome();
                }

                break;
        }
    }

    private void justStop() {

    }

    Handler handler;

    Runnable runnable;

    public void yeniIstasyon(Istasyon istasyon_) {

        // Cancels a start still waiting from an earlier switch, so rapid previous or next taps
        // start only the last chosen station.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

        this.istasyon = istasyon_;

        // Icon reflects the old service's state, because it is read before that service is stopped
        // below.
        if (MusicPlayerService.getInstance() != null) {
            if (MusicPlayerService.getInstance().isPlaying())
                play_btn.setImageResource(R.drawable.ic_pause_black);
            else
                play_btn.setImageResource(R.drawable.ic_play_black);
        } else {
            play_btn.setImageResource(R.drawable.ic_play_black);
        }

        imageLoader.displayImage(this.istasyon.getLogoURL(), logo_iv);
        radyoadi_tv.setText(this.istasyon.getIstasyonAdi());
        slogan_tv.setText(this.istasyon.getIstasyonSlogani());
        izlenme_tv.setText(this.istasyon.getIzlenme() + " dinleme");

        // Same like count rule as in onCreateView: clamp at zero, add one if favourite.
        int fav = this.istasyon.getLike() - this.istasyon.getDislike();

        Log.d("favcount", fav + "");
        if (fav < 0) fav = 0;

        if (db.isFavourite(this.istasyon.getYayinURL())) {
            fav_selected_iv.setSelected(true);
            favourite_btn.setSelected(true);
            radyolike_tv.setText(String.valueOf(fav + 1));
        } else {
            fav_selected_iv.setSelected(false);
            favourite_btn.setSelected(false);
            radyolike_tv.setText(String.valueOf(fav));
        }

        // Stops the current stream before the new station's start is scheduled.
        if (MusicPlayerService.getInstance() != null) {
            MusicPlayerService.getInstance().stopSelf();
        }

        // Start the new station after a short delay; a pending start is cancelled above
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                // Reads the istasyon field when it runs, not when it was posted, so it always
                // starts the station current at that moment.
                Intent radioService = new Intent(PlayerFragment.ctx, MusicPlayerService.class);
                radioService.putExtra("yayinurl", istasyon.getYayinURL());
                radioService.putExtra("yayinid", istasyon.getId());
                Utils.savePrefs(PlayerFragment.ctx,"yayinid",String.valueOf(istasyon.getId()));
                PlayerFragment.ctx.startService(radioService);
            }
        };
        // The service starts 500 ms later on the main thread's handler.
        handler.postDelayed(runnable, 500);

    }

    /**
     * Sends a like or unlike for a stream URL and does not use the server's reply. tur 0 requests
     * "/begen_me/" and any other value "/begen/", each followed by md5 of the URL.
     */
    public void likeOrDislike(final int tur, final String yayinurl) {
        // Read here, on the UI thread, while the fragment is still attached
        final String base_url = getActivity().getString(R.string.base_url);
        /**
         * Sends the like or unlike request on a background thread
         * **/
        class HttpAsyncTask extends AsyncTask<String, String, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                // Stays null if the request or read fails.
                String result = null;

                // Create HttpClient
                CustomHttpClient httpclient = CustomHttpClient
                        .getCustomHttpClient();

                HttpGet httpGet;

                if (tur == 0) {
                    httpGet = new HttpGet(base_url + "/begen_me/" + md5(yayinurl));
                } else {
                    httpGet = new HttpGet(base_url + "/begen/" + md5(yayinurl));
                }

                try {

                    // Execute GET request to the given URL
                    HttpResponse httpResponse = httpclient.execute(httpGet);

                    // Receive response as inputStream
                    InputStream inputStream = httpResponse.getEntity().getContent();

                    // Convert inputStream to string
                    BufferedReader bufferreader = new BufferedReader(
                            new InputStreamReader(inputStream));

                    StringBuilder responseStr = new StringBuilder();
                    String responseLineStr = null;
                    // readLine removes line breaks, so the lines of a multi-line body are joined
                    // with no separator.
                    while ((responseLineStr = bufferreader.readLine()) != null) {
                        responseStr.append(responseLineStr);
                    }

                    bufferreader.close();
                    inputStream.close();
                    // The body is only kept in result, and onPostExecute ignores it.
                    result = responseStr.toString();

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
            }
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask();
        // Runs with no parameters; the URL parts come from the captured final variables.
        asyncTask.execute();
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as lowercase hex, or "" if MD5 is
     * unavailable. BigInteger with signum 1 keeps the value positive, but toString(16) drops
     * leading zeros, so a digest starting with byte 0x0a gives text starting with "a" and can be
     * shorter than 32 characters.
     */
    public static String md5(String s) {
        String md5string = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            md5string = new BigInteger(1, digest.digest()).toString(16);
            Log.d("md5string = " + s, md5string);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5string;
    }

    /**
     * Inner class, so onChange can reach the fragment's seekbar and audio fields.
     */
    public class SettingsContentObserver extends ContentObserver {

        /**
         * The handler passed to super decides the thread onChange runs on; here it is one created
         * on the main thread, which allows the seek bar update.
         */
        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false says this observer does not want notifications caused by its own
            // changes.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change under system settings re-reads the music stream volume, so volume keys
            // move the seek bar. Setting progress also fires onProgressChanged, which sets the
            // same volume again.
            seekbar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

}
