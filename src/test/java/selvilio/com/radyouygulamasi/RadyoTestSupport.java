/*
 * Shared fixture for the Robolectric tests. A @Before starts the station server from
 * stubs/stations.tsv; an @After destroys any service still running, clears PlayerFragment.isOpened
 * and stops the server. Subclasses call startApp to get activity and controller, and row, text and
 * laidOut to reach views. startService turns the app's latest service request into a
 * MusicPlayerService kept in services, and serverCount reads counters back over HTTP. The main
 * looper's clock moves only when idleFor or waitFor run it.
 */
package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import fragments.MusicsFragment;
import fragments.PlayerFragment;
import station.StationServer;

/**
 * Runs the app under Robolectric against the station server stand-in, started afresh for each
 * test at the port that base_url names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadyoTestSupport {

    protected Application app;
    protected String base;
    protected StationServer server;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    protected final List<ServiceController<MusicPlayerService>> services = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.base_url);
        // The port comes from the app's own base_url string, so the app's requests reach this
        // server without any change.
        server = new StationServer(Uri.parse(base).getPort(), Paths.get("stubs/stations.tsv"));
        server.start();
    }

    @After
    public void stopAll() {
        for (ServiceController<MusicPlayerService> service : services) {
            if (service.get().running)
                service.destroy();
        }
        // isOpened is static and outlives the activity, so it is reset here to keep one test's
        // player state out of the next.
        PlayerFragment.isOpened = false;
        server.stop();
    }

    /** Runs the main looper, its clock going on by 50 ms a turn, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This allows 400 turns, each with 50 ms of looper time plus 25 ms of real sleep for
        // background threads: at most 20 s of looper time and about 10 s of real time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts MainActivity and waits for its station list. */
    protected MainActivity startApp() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> MusicsFragment.mRecyclerView.getAdapter() != null);
        return activity;
    }

    protected static RecyclerView laidOut(RecyclerView list) {
        // The tall 5000-pixel box leaves room for many rows as children, so row(position) can use
        // the child index directly.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected View row(int position) {
        return laidOut(MusicsFragment.mRecyclerView).getChildAt(position);
    }

    /**
     * Starts MusicPlayerService from the intent the app sent last, as Android would: a service
     * that stopped itself before is destroyed first.
     */
    protected MusicPlayerService startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the app started no service", intent);
        // A service that stopped itself but was never destroyed would otherwise stay running
        // alongside the new one.
        for (ServiceController<MusicPlayerService> service : services) {
            if (service.get().running && shadowOf(service.get()).isStoppedBySelf())
                service.destroy();
        }
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<MusicPlayerService> service = Robolectric.buildService(MusicPlayerService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    /** A counter of a station as the server lists it now. */
    protected int serverCount(String kategori, int id, String field) {
        // The kategori is URL-encoded because it forms a path segment.
        try (InputStream in = new URL(base + "istasyonlar/" + Uri.encode(kategori)).openStream()) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getInt("id") == id)
                    return list.getJSONObject(i).getInt(field);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reached when the list holds no station with that id.
        throw new AssertionError("no station " + id);
    }
}
