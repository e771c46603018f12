/*
 * Exercises the player screen opened from its tab. The tests cover moving between stored stations
 * with back and next, the play, favourite, volume and close controls, and the share and rate
 * actions. station reads the name shown in the fragments container. click performs a click and
 * then runs pending main-looper tasks, so the next assertion sees the result. Station changes send
 * their service request only after a delay, which is why the tests idle 500 ms before reading the
 * started intent.
 */
package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import fragments.MusicsFragment;
import fragments.PlayerFragment;

public class PlayerFragmentTest extends RadyoTestSupport {

    void openPlayer() throws InterruptedException {
        startApp();
        activity.player_btn.performClick();
        idleFor(0);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idleFor(0);
    }

    String station() {
        return text(activity.findViewById(R.id.fragments), R.id.selvilio_adi_tv);
    }

    @Test
    public void previousAndNextMoveBetweenStoredStations() throws Exception {
        openPlayer();
        assertEquals("Pop Radyo", station());
        // Back on the first station stays on it and requests no service.
        click(R.id.back_btn);
        idleFor(500);
        assertEquals("Pop Radyo", station());
        assertNull(shadowOf(app).getNextStartedService());

        click(R.id.next_btn);
        assertEquals("Mp3 FM", station());
        idleFor(500);
        // The request carries the station's stream URL as yayinurl and its id as yayinid.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(base + "stream/2.mp3", started.getStringExtra("yayinurl"));
        assertEquals(2, started.getIntExtra("yayinid", 0));

        click(R.id.back_btn);
        assertEquals("Pop Radyo", station());
        idleFor(500);
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("yayinid", 0));

        // The next station still starts when the screen is left within those 500 ms.
        click(R.id.next_btn);
        click(R.id.category_btn);
        idleFor(500);
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("yayinid", 0));
    }

    @Test
    public void controlsPlayPauseFavouriteVolumeAndClose() throws Exception {
        openPlayer();
        click(R.id.play_btn);
        // The play click queued a service request; startService turns it into a running service
        // that play_btn then toggles.
        MusicPlayerService service = startService();
        waitFor(service::isPlaying);
        click(R.id.play_btn);
        assertFalse(service.isPlaying());
        click(R.id.play_btn);
        assertTrue(service.isPlaying());

        click(R.id.fav_btn);
        assertTrue(activity.findViewById(R.id.fav_btn).isSelected());
        // The favourite tap raises begenme_tv to 10 and the badge to 1.
        assertEquals("10", text(activity.findViewById(R.id.fragments), R.id.begenme_tv));
        assertEquals("1", MainActivity.fav_count_tv.getText().toString());

        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(3);
        // Setting the seek bar's progress writes the music stream volume directly.
        assertEquals(3, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        click(R.id.close_btn);
        assertTrue(shadowOf(service).isStoppedBySelf());
        idleFor(1000);
        // The return to the station list is checked only after a second of looper time.
        assertTrue(activity.getFragmentManager().findFragmentByTag("musics") instanceof MusicsFragment);
        assertTrue(activity.category_btn.isSelected());
        // The volume observer goes with the player's view.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void shareAndRate() throws Exception {
        openPlayer();
        click(R.id.share_btn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent is wrapped in a chooser, and its text ends with the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=almira.androidradyo.com"));

        click(R.id.rate_btn);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // checkActivities is off at this point, so the market intent counts as started without any
        // app to handle it.
        assertEquals(Uri.parse("market://details?id=almira.androidradyo.com"), shadowOf(activity).getNextStartedActivity().getData());

        // Without a store app the web page opens instead.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=almira.androidradyo.com"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "tarayici";
        browser.activityInfo.name = "Tarayici";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves throws. Only the
        // browser entry for the web URL can start, and the app falls back to it.
        shadowOf(app).checkActivities(true);
        click(R.id.rate_btn);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
