/*
 * Starts the app as its users do, on Robolectric: MainActivity with the real resources, the list
 * loaded from the packages that the host has, and what the screen shows printed.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package io.github.sydeLio.EdgeGestureGuard.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import io.github.sydeLio.EdgeGestureGuard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.app_list);
        System.out.println("apps: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + ((AppEntry) list.getAdapter().getItem(i)).label);
        }
        for (int id : new int[]{R.id.empty_view, R.id.rule_count, R.id.game_state_pill, R.id.pill_edge,
                R.id.pill_bottom, R.id.pill_shade, R.id.foreground, R.id.version}) {
            TextView t = activity.findViewById(id);
            if (t.isShown()) System.out.println(activity.getResources().getResourceEntryName(id) + ": " + t.getText());
        }
    }
}
