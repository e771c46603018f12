/*
 * Checks that addAlarm stores a station under the given alarm key and that getAlarm returns it
 * with that key, the station's name, URL and dislike count. It also checks that a key never stored
 * yields null.
 */
package selvilio.com.radyouygulamasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.Database;
import models.Istasyon;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void anAlarmKeepsItsStation() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        Istasyon istasyon = StationListTest.istasyon("Sabah Radyo", "http://sabah.example/yayin");
        istasyon.setLike(2);
        istasyon.setDislike(5);
        db.addAlarm(istasyon, 7);
        Istasyon alarm = db.getAlarm(7);
        // The station read back carries the alarm key 7 as its id.
        assertEquals(7, alarm.getId());
        assertEquals("Sabah Radyo", alarm.getIstasyonAdi());
        assertEquals("http://sabah.example/yayin", alarm.getYayinURL());
        assertEquals(5, alarm.getDislike());
        assertNull(db.getAlarm(8));
    }
}
