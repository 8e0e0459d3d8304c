package com.MiraLor.YoungBoyNBA.allsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launcher, not a test: starts Audioplayer_1587024413_ba98598c8b under Robolectric, starts each
 * service whose intent the app sends as Android would, and prints the titles that the screen lists.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ListActivity screen = Robolectric.buildActivity(Audioplayer_1587024413_ba98598c8b.class).setup().get();
        // Waits at most 10 seconds (10000 ms) for the services to get a list shown.
        long deadline = System.currentTimeMillis() + 10000;
        while (screen.getListAdapter() == null && System.currentTimeMillis() < deadline) {
            // Robolectric records startService calls without running them, so each pass starts the
            // next recorded service here by hand.
            Intent intent = shadowOf(screen.getApplication()).getNextStartedService();
            if (intent != null) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                // Flags 0 and start id 1, as for the first start of a service.
                Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            Thread.sleep(10);
            // Idling the main looper delivers the local broadcasts, whose receiver sets the list
            // adapter and so ends the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter titles = screen.getListAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            System.out.println(titles.getItem(i));
        }
    }
}
