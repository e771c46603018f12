/*
 * Drives MainActivity against the server that RadyoTestSupport starts. The tests cover the first
 * screen's tab labels, badge, ad view and station list, and switching between the station and
 * favourites tabs with the badge colour for each. They also cover the no-connection dialog, the
 * back-press confirmation, and the adcount preference behind the interstitial. Each test builds
 * its own activity; startApp waits for the station list's adapter before any assertion runs.
 */
package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import fragments.FavouritesFragment;
import fragments.MusicsFragment;
import utils.Utils;

public class MainActivityTest extends RadyoTestSupport {

    @Test
    public void startShowsTabsBadgeAdAndStations() throws Exception {
        startApp();
        // Labels and ids are paired by index, and each tab is a ViewGroup whose first child is its
        // label TextView.
        String[] words = {"İstasyonlar", "Çalan", "Yeni Yayın", "Favoriler", "Ara"};
        int[] tabs = {R.id.category_btn, R.id.player_btn, R.id.new_stream_btn, R.id.favourites_btn, R.id.search_btn};
        for (int i = 0; i < tabs.length; i++)
            assertEquals(words[i], ((TextView) ((android.view.ViewGroup) activity.findViewById(tabs[i])).getChildAt(0)).getText().toString());
        assertEquals("0", MainActivity.fav_count_tv.getText().toString());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertTrue(activity.category_btn.isSelected());
        // The stand-in serves four stations of the app's kategori and one of another.
        assertEquals(4, MusicsFragment.mRecyclerView.getAdapter().getItemCount());
        assertEquals("Pop Radyo", text(row(0), R.id.istasyon_adi_tv));

        activity.favourites_btn.performClick();
        // idleFor(0) runs the pending main-looper tasks, so the fragment transaction from the
        // click is committed before the lookup by tag.
        idleFor(0);
        assertTrue(activity.getFragmentManager().findFragmentByTag("favourites") instanceof FavouritesFragment);
        assertTrue(activity.favourites_btn.isSelected());
        assertFalse(activity.category_btn.isSelected());
        // The badge turns blue on the favourites tab and goes back to grey, #cccccc, when the
        // station tab is chosen again.
        assertEquals(Color.parseColor("#31aedd"), MainActivity.fav_count_tv.getCurrentTextColor());
        activity.category_btn.performClick();
        idleFor(0);
        assertTrue(activity.getFragmentManager().findFragmentByTag("musics") instanceof MusicsFragment);
        assertEquals(Color.parseColor("#cccccc"), MainActivity.fav_count_tv.getCurrentTextColor());
    }

    @Test
    public void noConnectionOffersOnlyToLeave() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With a null active network, a check like Utils.haveConnection reports false before the
        // activity is built.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Several dialogs may be shown, so the one with the connection-error title is picked; get
        // fails the test if none matches.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getShownDialogs().stream()
                .filter(shown -> ((MaterialDialog) shown).getTitleView().getText().toString().equals("Bağlantı Hatası"))
                .findFirst().get();
        assertEquals("Çıkış", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        startApp();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uygulamadan Çıkış", shadowOf(dialog).getTitle().toString());
        assertEquals("Evet", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button must dismiss the dialog and leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void everyThirdLoadShowsTheInterstitial() throws Exception {
        startApp();
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(log -> log.msg.startsWith("showing")));
        // After the first start adcount reads 2 and no showing log exists. Once it is set to 3,
        // the next start logs a showing and leaves 4, so each start adds one and the ad appears on
        // the start that reads 3.
        assertEquals("2", Utils.getPrefValue(app, "adcount", "1"));
        Utils.savePrefs(app, "adcount", "3");
        startApp();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(log -> log.msg.startsWith("showing")));
        assertEquals("4", Utils.getPrefValue(app, "adcount", "1"));
    }
}
