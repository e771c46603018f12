/*
 * Plays stations end to end. A row tap makes the app request MusicPlayerService, and startService
 * builds the service from that request. The assertions read the service's foreground notification,
 * its isPlaying flag, PlayerFragment's static views, the preferences, and the counters the server
 * reports. The helpers play, notification and status wrap this sequence; status returns null until
 * a foreground notification exists, so waitFor can poll it from the start.
 */
package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import database.Database;
import fragments.PlayerFragment;
import utils.Utils;

public class MusicPlayerServiceTest extends RadyoTestSupport {

    MusicPlayerService service;

    /** Taps the station's row, starts the service from the app's intent and opens the player. */
    MusicPlayerService play(int position) throws InterruptedException {
        startApp();
        row(position).performClick();
        service = startService();
        // One second of looper time lets the tap's queued work open the player fragment before it
        // is checked.
        idleFor(1000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("player") instanceof PlayerFragment);
        return service;
    }

    Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    String status() {
        Notification notification = notification();
        // The notification's text line carries either the current track title or one of the
        // service's status strings.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aTappedStationPlaysWithItsTitleAndCountsTheHit() throws Exception {
        play(0);
        // The tapped row's id, 1, is saved as yayinid.
        assertEquals("1", Utils.getPrefValue(app, "yayinid", "0"));
        assertEquals("Pop Radyo", service.getIstasyon().getIstasyonAdi());
        waitFor(() -> PlayerFragment.artist_tv.getVisibility() == View.VISIBLE);
        assertEquals("Tarkan - Şımarık", PlayerFragment.artist_tv.getText().toString());
        assertEquals(View.GONE, PlayerFragment.buffering_tv.getVisibility());
        assertTrue(service.isPlaying());
        Notification notification = notification();
        assertEquals("Pop Radyo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tarkan - Şımarık", status());
        assertEquals("Kapat", notification.actions[0].title.toString());
        assertEquals("Oynat/Durdur", notification.actions[1].title.toString());
        // The hit reaches the server asynchronously, so the test polls until the first station's
        // izlenme counter reads 151.
        waitFor(() -> serverCount(StationListTest.KATEGORI, 1, "izlenme") == 151);
    }

    @Test
    public void mp3AndPlaylistStationsPlayThroughTheirPlayers() throws Exception {
        play(1);
        // For this station the notification text settles on STATUS_PLAYING rather than a track
        // title.
        waitFor(() -> MusicPlayerService.STATUS_PLAYING.equals(status()));
        assertTrue(service.isPlaying());
        waitFor(() -> serverCount(StationListTest.KATEGORI, 2, "izlenme") == 41);

        // Returning to the station tab and tapping the third row sends a new service request;
        // startService then serves the playlist station whose track title the notification shows.
        activity.category_btn.performClick();
        idleFor(0);
        row(2).performClick();
        service = startService();
        waitFor(() -> "Ajda Pekkan - Bambaşka Biri".equals(status()));
        assertEquals("Liste Radyo", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void notificationActionsPauseAndClose() throws Exception {
        play(0);
        waitFor(() -> "Tarkan - Şımarık".equals(status()));
        // actions[1] toggles: the first send pauses and the second resumes, while actions[0] makes
        // the service stop itself.
        notification().actions[1].actionIntent.send();
        idleFor(0);
        assertFalse(service.isPlaying());
        notification().actions[1].actionIntent.send();
        idleFor(0);
        assertTrue(service.isPlaying());
        notification().actions[0].actionIntent.send();
        idleFor(0);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With no service, Kapat has nothing to close and Oynat/Durdur plays the last station.
        Notification shown = notification();
        // The notification was read before this destroy, so its pending intents can still be sent
        // afterwards.
        services.get(0).destroy();
        shown.actions[0].actionIntent.send();
        idleFor(0);
        // Once the service is destroyed, Kapat must not request any service at all.
        assertNull(shadowOf(app).getNextStartedService());
        shown.actions[1].actionIntent.send();
        idleFor(0);
        service = startService();
        waitFor(() -> "Tarkan - Şımarık".equals(status()));
        assertEquals("Pop Radyo", service.getIstasyon().getIstasyonAdi());
    }

    @Test
    public void aCallStopsPlaybackAndItsEndPlaysAgain() throws Exception {
        play(0);
        waitFor(() -> "Tarkan - Şımarık".equals(status()));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // A ringing call pauses at once and sets fromCall to true; the idle state that follows
        // then resumes playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        assertEquals("true", Utils.getPrefValue(app, "fromCall", "false"));
        waitFor(() -> MusicPlayerService.STATUS_STOPPED.equals(status()));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> "Tarkan - Şımarık".equals(status()));
        assertTrue(service.isPlaying());
        assertEquals("false", Utils.getPrefValue(app, "fromCall", "false"));

        // A call while the user has paused leaves the radio paused after it.
        notification().actions[1].actionIntent.send();
        idleFor(0);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Because the user paused before the call, fromCall stays false throughout and nothing
        // restarts playback.
        idleFor(1000);
        assertFalse(service.isPlaying());
        assertEquals("false", Utils.getPrefValue(app, "fromCall", "false"));
    }

    @Test
    public void aStationTappedJustBeforeLeavingTheAppOpensThePlayerOnReturn() throws Exception {
        startApp();
        row(0).performClick();
        // Pausing, stopping and saving state in the same turn as the tap checks that the player is
        // still shown after restart and resume.
        controller.pause().stop().saveInstanceState(new Bundle());
        idleFor(1000);
        controller.restart().resume();
        assertTrue(activity.getFragmentManager().findFragmentByTag("player") instanceof PlayerFragment);
        assertTrue(activity.player_btn.isSelected());
    }

    @Test
    public void streamErrors() throws Exception {
        // A stream that the MultiPlayer can't decode falls back to the MediaPlayer on the raw URL.
        startApp();
        Database db = new Database(app);
        db.addIstasyon(StationListTest.istasyon("Ogg Radyo", base + "stream/4.ogg"));
        // Positions 4 and 5 are the stations added here, after the four the server lists; play
        // starts the app again, so the list includes them.
        play(4);
        waitFor(() -> MusicPlayerService.STATUS_PLAYING.equals(status()));
        assertEquals("Ogg Radyo", service.getIstasyon().getIstasyonAdi());

        // A stream that can't be read at all: a toast, a stopped notification, the service stops.
        db.addIstasyon(StationListTest.istasyon("Kayıp Radyo", base + "stream/99.mp3"));
        play(5);
        waitFor(() -> MusicPlayerService.STATUS_STOPPED.equals(status()));
        assertEquals("Yayınla ilgili bir hata var, daha sonra tekrar deneyiniz", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
