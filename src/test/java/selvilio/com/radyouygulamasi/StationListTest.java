package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import database.Database;
import fragments.MusicsFragment;
import models.Istasyon;
import utils.Utils;

public class StationListTest extends RadyoTestSupport {

    static final String KATEGORI = "Türkçe Pop";
    final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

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
        Utils.savePrefs(app, "date", "20200101");
        startApp();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Istasyonlar yukleniyor", progress.getTitleView().getText().toString());
        assertFalse(progress.isShowing());
        assertEquals(4, db.getIstasyonlar().size());
        assertEquals("Pop Radyo", db.getIstasyonlar().get(0).getIstasyonAdi());
        assertEquals(today, Utils.getPrefValue(app, "date", "0"));
        // A row: name, slogan, score (the server's dislike less its like, as the app stores them), logo.
        View row = row(0);
        assertEquals("Pop Radyo", text(row, R.id.istasyon_adi_tv));
        assertEquals("Hitlerin adresi", text(row, R.id.istasyon_kategori_tv));
        assertEquals("9", text(row, R.id.count_tv));
        assertFalse(row.findViewById(R.id.fav_iv).isSelected());
        waitFor(() -> ((android.widget.ImageView) row.findViewById(R.id.logo_iv)).getDrawable() != null);
    }

    @Test
    public void sameDayUsesTheCacheWithoutARequest() throws Exception {
        Database db = new Database(app);
        db.addIstasyon(istasyon("Kayıtlı Radyo", base + "stream/1"));
        Utils.savePrefs(app, "date", today);
        startApp();
        assertEquals(1, MusicsFragment.mRecyclerView.getAdapter().getItemCount());
        assertEquals("Kayıtlı Radyo", text(row(0), R.id.istasyon_adi_tv));
    }

    @Test
    public void serverDownLeavesTheListEmpty() throws Exception {
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        idleFor(1000);
        assertNull(MusicsFragment.mRecyclerView.getAdapter());
        assertEquals(0, new Database(app).getIstasyonlar().size());
        assertEquals("0", Utils.getPrefValue(app, "date", "0"));
    }

    @Test
    public void longPressTogglesTheFavouriteAndTellsTheServer() throws Exception {
        startApp();
        View row = row(0);
        row.performLongClick();
        assertTrue(row.findViewById(R.id.fav_iv).isSelected());
        assertEquals("10", text(row, R.id.count_tv));
        assertEquals("1", MainActivity.fav_count_tv.getText().toString());
        waitFor(() -> serverCount(KATEGORI, 1, "dislike") == 13);

        row.performLongClick();
        assertFalse(row.findViewById(R.id.fav_iv).isSelected());
        assertEquals("9", text(row, R.id.count_tv));
        assertEquals("0", MainActivity.fav_count_tv.getText().toString());
        waitFor(() -> serverCount(KATEGORI, 1, "like") == 4);
    }
}
