/*
 * Robolectric tests of the favourites, search and new-stream tabs, each started with startApp
 * against the station server. Each test opens its tab with the bottom buttons and reads views
 * inside the fragment container.
 */
package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import database.Database;
import fragments.FavouritesFragment;
import fragments.MusicsFragment;

public class TabsTest extends RadyoTestSupport {

    /**
     * Limits view lookups to the fragment container, so ids resolve inside the tab that is
     * showing.
     */
    View tab() {
        return activity.findViewById(R.id.fragments);
    }

    @Test
    public void favouritesTabShowsTheStoredFavouritesOrTheEmptyView() throws Exception {
        startApp();
        activity.favourites_btn.performClick();
        idleFor(0);
        // With no favourites yet, the error view is shown and the list is hidden.
        assertEquals(View.VISIBLE, tab().findViewById(R.id.error_tv).getVisibility());
        assertEquals(View.GONE, FavouritesFragment.mRecyclerView.getVisibility());

        activity.category_btn.performClick();
        idleFor(0);
        // Favourites the second row (index 1), which is then expected as "Mp3 FM".
        row(1).performLongClick();
        activity.favourites_btn.performClick();
        idleFor(0);
        assertEquals(View.GONE, tab().findViewById(R.id.error_tv).getVisibility());
        RecyclerView list = laidOut(FavouritesFragment.mRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Mp3 FM", text(list.getChildAt(0), R.id.istasyon_adi_tv));
    }

    @Test
    public void searchListsTheStationsWhoseNameHoldsTheText() throws Exception {
        startApp();
        activity.search_btn.performClick();
        idleFor(0);
        EditText search = tab().findViewById(R.id.search_et);
        RecyclerView list = tab().findViewById(R.id.itemsRecyclerView);
        // Filtering runs on the text change itself, since no idling happens before the count is
        // read.
        search.setText("Radyo");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Liste Radyo", text(laidOut(list).getChildAt(1), R.id.istasyon_adi_tv));
        laidOut(list).getChildAt(1).performClick();
        // The click starts the player service and passes the station's URL unchanged under
        // "yayinurl", here a playlist address.
        assertEquals(base + "playlist/3.m3u", shadowOf(app).getNextStartedService().getStringExtra("yayinurl"));
        search.setText("Yok Böyle");
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void newStreamIsAddedToTheListAndPlays() throws Exception {
        startApp();
        activity.new_stream_btn.performClick();
        idleFor(0);
        tab().findViewById(R.id.ekle_btn).performClick();
        // With both fields empty, nothing is saved and a toast asks for them.
        assertEquals("Lütfen istasyon adını ve yayın adresini giriniz", ShadowToast.getTextOfLatestToast());
        ((EditText) tab().findViewById(R.id.istasyon_adi_et)).setText("Benim Radyom");
        tab().findViewById(R.id.ekle_btn).performClick();
        // Still the four loaded stations: a name without a stream URL is not saved.
        assertEquals(4, new Database(app).getIstasyonlar().size());

        ((EditText) tab().findViewById(R.id.yayin_url_et)).setText(base + "stream/4");
        tab().findViewById(R.id.ekle_btn).performClick();
        assertEquals("Yayın eklendi", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        // After saving, the app returns to the station list.
        assertTrue(activity.getFragmentManager().findFragmentByTag("musics") instanceof MusicsFragment);
        // Index 4, the fifth row: the new station follows the four loaded from the server.
        assertEquals("Benim Radyom", text(row(4), R.id.istasyon_adi_tv));
        row(4).performClick();
        MusicPlayerService service = startService();
        // The foreground notification appears asynchronously, so the test waits for it before
        // reading the station.
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertEquals("Benim Radyom", service.getIstasyon().getIstasyonAdi());
    }
}
