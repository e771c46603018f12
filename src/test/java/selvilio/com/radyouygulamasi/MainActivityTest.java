package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import fragments.MusicsFragment;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    StationServer server;

    @Before
    public void setUp() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        server = new StationServer(port, Paths.get("stubs/stations.tsv"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void startShowsTabsBadgeAndStations() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MusicsFragment.mRecyclerView.getAdapter() != null && MusicsFragment.mRecyclerView.getAdapter().getItemCount() > 0);
        RecyclerView list = MusicsFragment.mRecyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("0", ((TextView) activity.findViewById(R.id.fav_count_tv)).getText().toString());
        assertTrue(activity.category_btn.isSelected());
        TextView name = list.getChildAt(0).findViewById(R.id.istasyon_adi_tv);
        assertEquals("Pop Radyo", name.getText().toString());
    }
}
