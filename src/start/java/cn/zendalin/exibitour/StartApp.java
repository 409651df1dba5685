/*
 * Opens the launcher's activity through Host, lets five seconds of main-looper time pass, then
 * starts the services that were requested in that time. It prints the home activity, its
 * application class, whether AudioService runs, the selected city, each list row and any dialog
 * still showing. It asserts nothing, so the printed lines are its only result, and it destroys the
 * services at the end.
 */
package cn.zendalin.exibitour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cn.zendalin.exibitour.uicomponent.HotViewFlipper;

/**
 * Starts the app on its host here, Robolectric, as the launcher does, waits for the cloud's
 * answers and the location time-out, and prints what the home screen shows. Run by the README's
 * start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Sends the app's log calls to standard output, so they appear among the printed lines.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity home = Host.open(Host.launcherIntent()).get();
        // Idling advances the shadowed main looper's clock and runs the tasks posted up to five
        // seconds ahead, delayed ones included. Host starts services only when it is called, so
        // the ones requested during that time are started on the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.startRequestedServices();

        System.out.println("== " + home.getClass().getSimpleName() + " under " + home.getApplication().getClass().getName()
                + ", AudioService " + (AudioService.getInstance() == null ? "not running" : "running"));
        Spinner cities = (Spinner) home.findViewById(R.id.citySpinner);
        System.out.println("City: " + cities.getSelectedItem() + " (of " + cities.getCount() + ")");
        ListView list = (ListView) home.findViewById(R.id.mainList);
        ListAdapter rows = list.getAdapter();
        // The null check stops the loop before any row when the list has no adapter yet.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            // The hot-items header is printed as its page count; any other row is printed only if
            // it has a name label, so rows without one are skipped.
            if (row instanceof HotViewFlipper) {
                System.out.println("Hot pages: " + ((HotViewFlipper) row).getChildCount());
            } else if (row.findViewById(R.id.nameLabel) != null) {
                System.out.println("Exhibit: " + ((TextView) row.findViewById(R.id.nameLabel)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.location)).getText());
            }
        }
        // Only the latest dialog is checked, and only while it still shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        // Host keeps services in a static list, so destroying and clearing them stops them from
        // reaching a later run in the same process.
        Host.stopServices();
    }
}
