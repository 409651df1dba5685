/*
 * Launches the home screen through Host's launcher intent on the test cloud data and checks what
 * it shows and opens. The checks cover the application and AudioService, the city picked from the
 * location, the exhibit rows with their posters, and taps on rows, the footer and hot pages. They
 * also cover the header's flipping, changing the city, pull-to-refresh, and the dialog offering a
 * newer version. The helpers read the list through its adapter, where position 0 is the hot-items
 * header and the last position is the footer.
 */
package cn.zendalin.exibitour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import cn.zendalin.exibitour.models.City;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.uicomponent.HotViewFlipper;

public class HomeActivityTest extends AppTest {
    HomeActivity home;

    HomeActivity launch() throws Exception {
        home = (HomeActivity) Host.open(Host.launcherIntent()).get();
        // Four seconds of looper time let the cloud queries, image loads and the wait for a
        // location finish before any check.
        idle(4);
        return home;
    }

    String city() {
        return (String) ((Spinner) home.findViewById(R.id.citySpinner)).getSelectedItem();
    }

    ListView list() {
        return (ListView) home.findViewById(R.id.mainList);
    }

    HotViewFlipper hots() {
        // Adapter position 0 holds the hot-items header.
        return (HotViewFlipper) list().getAdapter().getView(0, null, list());
    }

    /** Name, location and poster colour of each exhibit row. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Starting at 1 and stopping before the last position skips the header and the footer;
        // with four items this reads positions 1 and 2.
        for (int i = 1; i < list().getAdapter().getCount() - 1; i++) {
            View row = list().getAdapter().getView(i, null, list());
            // Idling lets the row's poster load before its pixel is read.
            idle(0.1);
            RoundedDrawable poster = (RoundedDrawable) ((ImageView) row.findViewById(R.id.poster)).getDrawable();
            rows.add(((TextView) row.findViewById(R.id.nameLabel)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.location)).getText() + "|"
                    + Integer.toHexString(poster.getSourceBitmap().getPixel(5, 5)));
        }
        return rows;
    }

    /** A finger's tap on the list at the item's view, as the list itself decides what it opens. */
    void tap(View item) {
        long t = SystemClock.uptimeMillis();
        // The list decides from coordinates which row was hit: y at the item's top plus 5 falls
        // inside that row. This needs the list laid out, which Host.open's visible() gives.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, item.getTop() + 5, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, item.getTop() + 5, 0));
        // The list performs the click through a posted task, so the looper must run before the
        // started activity is read.
        idle(0.5);
    }

    @Test
    public void launcherStartsHomeUnderTheAppWithTheAudioService() throws Exception {
        launch();
        // The activity runs under the app's own Application class, as the manifest names it.
        assertEquals(Application.class, home.getApplication().getClass());
        assertNotNull(AudioService.getInstance());
        Promise<List<City>> cities = City.query().all();
        idle(0.1);
        // Results come back as City objects, not plain cloud objects.
        assertEquals(City.class, cities.result().get(0).getClass());
    }

    @Test
    public void cityIsTheNearestToTheLocation() throws Exception {
        // Every provider's last fix is set to 40, 116 before launch; North is the nearer city, as
        // in ModelsTest's nearest-city order for 41, 115.
        lastKnownAt(40.0, 116.0);
        launch();
        assertEquals("North", city());
        assertEquals("[Far|Hall 3|ffbe1e1e]", rows().toString());
    }

    @Test
    public void cityIsTheFirstWithoutALocation() throws Exception {
        launch();
        // With no fix from any provider, the first city, South, is chosen.
        assertEquals("South", city());
        assertEquals(2, ((Spinner) home.findViewById(R.id.citySpinner)).getCount());
    }

    @Test
    public void exhibitRowsShowAndOpenThePlayer() throws Exception {
        launch();
        assertEquals("[Dated|Hall 1|ffbe1e1e, Daily|Hall 2|ff282828]", rows().toString());
        // Loading the posters leaves blue.png in the cache directory.
        assertTrue(new java.io.File(home.getCacheDir(), "blue.png").exists());
        // The last child is the footer, which must start no activity.
        tap(list().getChildAt(list().getChildCount() - 1));
        assertNull("the footer opens nothing", shadowOf(home).getNextStartedActivity());
        // Child 2 is the Daily row, after the header at 0 and Dated at 1.
        tap(list().getChildAt(2));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("demo.example://player/daily", intent.getDataString());
        assertEquals(PlayerActivity.class.getName(),
                home.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void hotsFlipAndOpenTheirExhibit() throws Exception {
        launch();
        HotViewFlipper hots = hots();
        assertEquals(2, hots.getChildCount());
        // The second hot, which carries a URL in the data rather than an exhibit, starts no
        // activity here.
        hots.getChildAt(1).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        hots.getChildAt(0).performClick();
        assertEquals("demo.example://player/dated", shadowOf(home).getNextStartedActivity().getDataString());

        int shown = hots.getDisplayedChild();
        long t = SystemClock.uptimeMillis();
        // A swipe from x 400 to 20 moving only 5 px down is mostly horizontal and leftward, so the
        // flipper shows the next page.
        hots.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 50, 0));
        hots.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 52, 0));
        hots.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 55, 0));
        assertNotEquals(shown, hots.getDisplayedChild());
        shown = hots.getDisplayedChild();
        // Polls up to 8 × 0.5 = 4 s of looper time, past the 3 s flip interval.
        for (int i = 0; i < 8 && shown == hots.getDisplayedChild(); i++) {
            idle(0.5);
        }
        assertNotEquals("flips by itself", shown, hots.getDisplayedChild());
    }

    @Test
    public void changingTheCityReloadsHotsAndExhibits() throws Exception {
        launch();
        ((Spinner) home.findViewById(R.id.citySpinner)).setSelection(1);
        // The city changes only once the looper runs, so position 2 still holds the Daily row and
        // opens it.
        list().performItemClick(null, 2, 0);
        assertEquals("the row still shown opens", "demo.example://player/daily",
                shadowOf(home).getNextStartedActivity().getDataString());
        // After idling, the new city's data is in: one exhibit and one hot page.
        idle(1);
        assertEquals("[Far|Hall 3|ffbe1e1e]", rows().toString());
        assertEquals(1, hots().getChildCount());
    }

    @Test
    public void pullingDownReloadsTheExhibits() throws Exception {
        launch();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipeRefresher);
        // The indicator is turned on by hand, as a pull would, so the test can see the refresh
        // turn it off.
        swipe.setRefreshing(true);
        // Counting the cloud's log lines first makes the line at that index the first query the
        // refresh made.
        int queries = ShadowLog.getLogsForTag("AVOSCloud").size();
        home.onRefresh();
        idle(1);
        assertFalse(swipe.isRefreshing());
        assertEquals("query Exibit: 2 found", ShadowLog.getLogsForTag("AVOSCloud").get(queries).msg);
        assertEquals(2, rows().size());
    }

    @Test
    public void aNewerVersionAsksToDownloadIt() throws Exception {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title carries the newer version's name from the data.
        assertTrue(shadowOf(dialog).getTitle().toString().contains("1.2"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0.1);
        assertNull(shadowOf(home).getNextStartedActivity());

        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0.1);
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The positive button views the APK's URL, handing the download to whatever handles it.
        assertEquals("https://update.example/app.apk", download.getDataString());
    }

    @Test
    public void noNewerVersionNoDialog() throws Exception {
        // Uses a data file with no newer version; the @After restores the usual data.
        useData("src/test/resources/cloud-current.json");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
