/*
 * Hosts a bottom bar of five buttons that each swap a new fragment into the R.id.fragments
 * container, keeping exactly one button marked selected. onCreate loads a banner ad, calls setUI,
 * starts a counter-gated interstitial, checks connectivity and adds MusicsFragment as the first
 * screen. setUI must run before any click or select call, because it fills the button list and
 * views they use. toPlayer and toHome give other code a way to switch screens after a one-second
 * delay.
 */
package selvilio.com.radyouygulamasi;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import database.Database;

import fragments.FavouritesFragment;
import fragments.MusicsFragment;
import fragments.NewStreamFragment;
import fragments.PlayerFragment;
import fragments.SearchFragment;

import io.vov.vitamio.Vitamio;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.Utils;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    static final String TAG = MainActivity.class.getSimpleName();
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Shows the favourites count; setUI assigns it, and being public static it can be reached
     * without a reference to this activity.
     */
    public static TextView fav_count_tv;
    /**
     * The five bar buttons in bar order, filled once by setUI; select walks this list to mark one
     * button and clear the rest.
     */
    ArrayList<View> list = new ArrayList<View>();
    FrameLayout fragments_layout;
    RelativeLayout category_btn, player_btn, new_stream_btn, favourites_btn, search_btn;
    /**
     * Built at construction with this activity as context; setUI is the first place here that
     * queries it.
     */
    Database db = new Database(this);
    public static final String PROPERTY_REG_ID = "notifyId";
    FragmentManager fm;
    String reg_gcm_id;
    InterstitialAd mInterstitialAd;

    private boolean first_fragment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Vitamio.isInitialized(getApplicationContext());
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Fills the fields and listeners that onClick and select depend on, so it has to come
        // before any user input can arrive.
        setUI();
        adShow();

        // Without a connection the dialog offers only a quit button, but onCreate does not return
        // here, so the start fragment below is still added behind the dialog.
        if (!Utils.haveConnection(this)) {
            new MaterialDialog.Builder(this)
                    .title("Bağlantı Hatası")
                    .content("Mevcut bir internet bağlantısı bulunamadı. Uygulama çalışmak için internet bağlantısı gerektirmektedir.")
                    .positiveText("Çıkış")
                    .callback(new MaterialDialog.ButtonCallback() {
                         @Override
                         public void onPositive(MaterialDialog dialog) {
                                 super.onPositive(dialog);
                                 finish();
                         }
                    })
                    .show();
        }
        // fm must be set before onClick, toPlayer or toHome run, since all of them begin their
        // transactions on it.
        fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // add rather than replace because the container is still empty; the "musics" tag matches
        // the one the category button uses.
        ft.add(R.id.fragments, new MusicsFragment(), "musics");
        ft.commit();

    }


    /**
     * Back never pops a fragment or finishes normally; it always asks first.
     */
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

        alertDialogBuilder.setTitle("Uygulamadan Çıkış");
        alertDialogBuilder
                .setMessage("Uygulamayı kapatmak istiyormusunuz?")
                .setCancelable(false)
                .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The task goes to the background, then the process is killed and exit is
                        // called, so no later lifecycle callbacks of this activity run.
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                })
                .setNegativeButton("Hayır", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closing the dialog leaves the activity and its current fragment as they
                        // were.
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void setUI() {
        fragments_layout = (FrameLayout) findViewById(R.id.fragments);
        category_btn = (RelativeLayout) findViewById(R.id.category_btn);
        player_btn = (RelativeLayout) findViewById(R.id.player_btn);
        new_stream_btn = (RelativeLayout) findViewById(R.id.new_stream_btn);
        favourites_btn = (RelativeLayout) findViewById(R.id.favourites_btn);
        search_btn = (RelativeLayout) findViewById(R.id.search_btn);

        fav_count_tv = (TextView) findViewById(R.id.fav_count_tv);
        // The label shows how many favourites the database returns at this moment, as plain text.
        fav_count_tv.setText(String.valueOf(db.getIstasyonlarFavori().size()));

        category_btn.setOnClickListener(this);
        player_btn.setOnClickListener(this);
        new_stream_btn.setOnClickListener(this);
        favourites_btn.setOnClickListener(this);
        search_btn.setOnClickListener(this);


        // Starts selected to match MusicsFragment, which onCreate adds as the first screen.
        category_btn.setSelected(true);

        list.add(category_btn);
        list.add(player_btn);
        list.add(new_stream_btn);
        list.add(favourites_btn);
        list.add(search_btn);

    }

    /**
     * Turns the favourites label blue only when the favourites button is chosen, grey otherwise.
     */
    public void select(View v) {
        if (v.getId() == R.id.favourites_btn)
            fav_count_tv.setTextColor(Color.parseColor("#31aedd"));
        else
            fav_count_tv.setTextColor(Color.parseColor("#cccccc"));

        // Matches by view id, so select(player_btn) sets player_btn selected and clears the other
        // four.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == v.getId()) {
                list.get(i).setSelected(true);
            } else {
                list.get(i).setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A fresh transaction per click; an id that no case matches reaches default, and that
        // transaction is never committed.
        FragmentTransaction ft = fm.beginTransaction();
        switch (view.getId()) {
            case R.id.category_btn:
                select(category_btn);
                // Each tap creates a new fragment instance, so tapping the button that is already
                // active rebuilds its screen.
                ft.replace(R.id.fragments, new MusicsFragment(), "musics");
                ft.commit();
                break;

            case R.id.player_btn:
                select(player_btn);
                ft.replace(R.id.fragments, new PlayerFragment(), "player");
                ft.commit();
                break;

            case R.id.favourites_btn:
                select(favourites_btn);
                ft.replace(R.id.fragments, new FavouritesFragment(), "favourites");
                ft.commit();
                break;

            case R.id.new_stream_btn:
                select(new_stream_btn);
                ft.replace(R.id.fragments, new NewStreamFragment(), "newstream");
                ft.commit();
                break;

            case R.id.search_btn:
                select(search_btn);
                ft.replace(R.id.fragments, new SearchFragment(), "search");
                ft.commit();
                break;

            default:
                break;
        }


    }

    /**
     * The Handler is bound to the looper of the calling thread, so this must be called on a thread
     * that has one; the switch happens 1000 ms later.
     */
    public void toPlayer() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                select(player_btn);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragments, new PlayerFragment(), "player");
                // The activity may have saved its state within that second
                ft.commitAllowingStateLoss();
            }
        }, 1000);
    }

    /**
     * Same delayed pattern as toPlayer, returning to the category screen and its button.
     */
    public void toHome() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                select(category_btn);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragments, new MusicsFragment(), "musics");
                // The activity may have saved its state within that second
                ft.commitAllowingStateLoss();
            }
        }, 1000);
    }

    /**
     * Loads one interstitial per call; onCreate calls it once, so each creation of this activity
     * counts as one load.
     */
    public void adShow() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Show the interstitial only on every third load
                int count = Integer.valueOf(Utils.getPrefValue(getApplicationContext(), "adcount", "1"));
                super.onAdLoaded();
                // The stored counter defaults to 1, so loads 1 and 2 show nothing, load 3 shows
                // the ad, then 6, 9 and so on; the count persists across launches in preferences.
                if (count % 3 == 0) {
                    mInterstitialAd.show();
                }
                // Incremented after the check and saved as a string; a stored value that is not an
                // integer would make Integer.valueOf throw on the next load.
                count++;
                Utils.savePrefs(getApplicationContext(), "adcount", String.valueOf(count));
            }
        });
    }

    /**
     * Sends the registration ID to the server.
     */
    private void sendRegistrationIdToBackend() {
        // Sends a single "token" pair to the server_url resource. It carries whatever reg_gcm_id
        // holds when this is called.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

        nameValuePairs.add(new BasicNameValuePair("token", reg_gcm_id));

        // The activity is passed in and the task is started with execute; nothing here reads a
        // result or a failure.
        HttpTask mark = new HttpTask(null, MainActivity.this, getString(R.string.server_url), nameValuePairs, false);
        mark.execute();
    }

}
