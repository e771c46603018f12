/*
 * Polls the main looper until MusicsFragment's static list has an adapter, then builds one text
 * report and prints it to standard output. The report holds the tab labels with the selected tab
 * in brackets, the favourites badge, and one line per laid-out station row. It makes no
 * assertions; when the list never loads it prints a not-loaded line instead.
 */
package selvilio.com.radyouygulamasi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fragments.MusicsFragment;

/**
 * The start: runs MainActivity under Robolectric against the station server that is already
 * running (see README), lets the station list load and prints what the screen shows. A plain
 * `mvn test` does not run it; `mvn -q test -Dtest=Baslat` does.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test
    public void baslat() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This allows at most 200 turns, each with 50 ms of real sleep and 50 ms of looper time,
        // so about 10 seconds of each before the list is reported as not loaded.
        for (int i = 0; i < 200 && MusicsFragment.mRecyclerView.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        StringBuilder screen = new StringBuilder("Sekmeler:");
        for (View tab : activity.list)
            screen.append(tab.isSelected() ? " [" : " ").append(((TextView) ((ViewGroup) tab).getChildAt(0)).getText()).append(tab.isSelected() ? "]" : "");
        screen.append("\nFavoriler: ").append(MainActivity.fav_count_tv.getText()).append("\nİstasyonlar:");
        RecyclerView list = MusicsFragment.mRecyclerView;
        if (list.getAdapter() == null) {
            screen.append(" yüklenemedi (istasyon sunucusu çalışıyor mu?)");
        } else {
            // Without a forced measure and layout the RecyclerView has no child views, and
            // getChildCount would be zero.
            RadyoTestSupport.laidOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                screen.append("\n  ").append(((TextView) row.findViewById(R.id.istasyon_adi_tv)).getText())
                        .append(" - ").append(((TextView) row.findViewById(R.id.istasyon_kategori_tv)).getText())
                        .append(" (").append(((TextView) row.findViewById(R.id.count_tv)).getText()).append(")");
            }
        }
        System.out.println(screen);
    }
}
