/*
 * Robolectric tests of the station list screen, run against the local station server. On start the
 * app compares the stored "date" preference with today: on a new day it reloads the category from
 * the server into the database, and on the same day it shows the database rows without a request.
 * Holding AsyncTask work in a list lets a test control when each request runs, so it can stop the
 * server or leave the tab in between. The long-press test checks the favourite toggle on screen
 * and the counter the server keeps.
 */
package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import database.Database;
import fragments.FavouritesFragment;
import fragments.MusicsFragment;
import models.Istasyon;
import utils.Utils;

public class StationListTest extends RadyoTestSupport {

    /**
     * Category name that serverCount looks up on the server side.
     */
    static final String KATEGORI = "Türkçe Pop";
    /**
     * Computed once per test instance in the same yyyyMMdd form that the app writes to the "date"
     * preference, as the assertions below compare the two.
     */
    final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * Sets only name, empty slogan and stream URL; every other field keeps the Istasyon default.
     */
    static Istasyon istasyon(String ad, String url) {
        Istasyon istasyon = new Istasyon();
        istasyon.setIstasyonAdi(ad);
        istasyon.setIstasyonSlogani("");
        istasyon.setYayinURL(url);
        return istasyon;
    }

    @Test
    public void newDayReloadsTheListWhenTheCountChanged() throws Exception {
        Database db = new Database(app);
        db.addIstasyon(istasyon("Eski Radyo", base + "stream/9"));
        // A past date makes startApp take the new-day path.
        Utils.savePrefs(app, "date", "20200101");
        startApp();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Istasyonlar yukleniyor", progress.getTitleView().getText().toString());
        assertFalse(progress.isShowing());
        // Four, not five: the reload replaces the one seeded row with the server's four stations
        // rather than adding them.
        assertEquals(4, db.getIstasyonlar().size());
        assertEquals("Pop Radyo", db.getIstasyonlar().get(0).getIstasyonAdi());
        assertEquals(today, Utils.getPrefValue(app, "date", "0"));
        // A row: name, slogan, score (the server's dislike less its like, as the app stores them), logo.
        View row = row(0);
        assertEquals("Pop Radyo", text(row, R.id.istasyon_adi_tv));
        assertEquals("Hitlerin adresi", text(row, R.id.istasyon_kategori_tv));
        assertEquals("9", text(row, R.id.count_tv));
        assertFalse(row.findViewById(R.id.fav_iv).isSelected());
        // The logo arrives asynchronously, so the test polls instead of asserting at once.
        waitFor(() -> ((android.widget.ImageView) row.findViewById(R.id.logo_iv)).getDrawable() != null);
    }

    @Test
    public void sameDayUsesTheCacheWithoutARequest() throws Exception {
        Database db = new Database(app);
        db.addIstasyon(istasyon("Kayıtlı Radyo", base + "stream/1"));
        Utils.savePrefs(app, "date", today);
        startApp();
        // One item means only the seeded station is shown and nothing from the server was added.
        assertEquals(1, MusicsFragment.mRecyclerView.getAdapter().getItemCount());
        assertEquals("Kayıtlı Radyo", text(row(0), R.id.istasyon_adi_tv));
    }

    @Test
    public void serverDownLeavesTheListEmpty() throws Exception {
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sleeps in real time so the failing request can finish before the looper is idled.
        Thread.sleep(500);
        idleFor(1000);
        assertNull(MusicsFragment.mRecyclerView.getAdapter());
        assertEquals(0, new Database(app).getIstasyonlar().size());
        // The preference keeps its default "0", so the next start is still treated as a new day
        // and tries again.
        assertEquals("0", Utils.getPrefValue(app, "date", "0"));
    }

    /** Runs the list's requests only when the test says, so the screen can be left before them. */
    final List<Runnable> tasks = new ArrayList<>();

    void startAppWithHeldRequests() {
        // AsyncTask work is added to tasks instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aLoadThatFailsClosesItsProgressDialog() throws Exception {
        startAppWithHeldRequests();
        tasks.remove(0).run();
        idleFor(0);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Stopping the server here makes the second held request fail.
        server.stop();
        tasks.remove(0).run();
        idleFor(0);
        assertFalse(progress.isShowing());
    }

    @Test
    public void leavingTheListBeforeItsRequestRunsKeepsTheNewTab() throws Exception {
        startAppWithHeldRequests();
        activity.favourites_btn.performClick();
        idleFor(0);
        // Runs the one held request after the tab has changed.
        tasks.remove(0).run();
        idleFor(0);
        assertTrue(activity.getFragmentManager().findFragmentByTag("favourites") instanceof FavouritesFragment);
        // In the failing-load test a second request follows the first; here leaving the list
        // queues none.
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void longPressTogglesTheFavouriteAndTellsTheServer() throws Exception {
        startApp();
        View row = row(0);
        // A long press by touch only toggles the favourite: the station doesn't play.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holds the press past the long-press timeout, with a 200 ms margin.
        idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idleFor(1000);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.category_btn.isSelected());
        assertTrue(row.findViewById(R.id.fav_iv).isSelected());
        // The score goes from 9 to 10. The server's dislike becomes 13 and like stays 3, so 13 − 3
        // = 10.
        assertEquals("10", text(row, R.id.count_tv));
        assertEquals("1", MainActivity.fav_count_tv.getText().toString());
        waitFor(() -> serverCount(KATEGORI, 1, "dislike") == 13);

        // No idling follows, so the toggle back updates the row and the counter at once. The
        // server's like becomes 4, giving 13 − 4 = 9.
        row.performLongClick();
        assertFalse(row.findViewById(R.id.fav_iv).isSelected());
        assertEquals("9", text(row, R.id.count_tv));
        assertEquals("0", MainActivity.fav_count_tv.getText().toString());
        waitFor(() -> serverCount(KATEGORI, 1, "like") == 4);
    }
}
