package cn.zendalin.exibitour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.avos.avoscloud.AVOSCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Runs the app on the test's cloud data (src/test/resources/cloud.json), with the host's part:
 * services started when the app asks, and media the MediaPlayer shadow knows (2 s long).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void useTestData() {
        // Runs before any test in the class, so the cloud reads this file from the start.
        System.setProperty(AVOSCloud.DATA_PROPERTY, "src/test/resources/cloud.json");
    }

    @Before
    public void knowMedia() {
        // Every data source plays as 2000 ms long; the second value is the preparation delay in
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 10));
    }

    /** Points the cloud at another data file for the rest of the test; a missing one is unreachable. */
    static void useData(String file) {
        System.setProperty(AVOSCloud.DATA_PROPERTY, file);
        // Initialising again makes the cloud read the new property at once.
        AVOSCloud.initialize(RuntimeEnvironment.getApplication(), "", "");
    }

    @After
    public void stopServices() {
        Host.stopServices();
        // Restores the default data file after a test that called useData.
        useTestData();
    }

    static void idle(double seconds) {
        // For example, idle(0.1) advances the main looper by 100 ms of fake time; fractions of a
        // millisecond are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Waits, in real time, for what the service's timer thread posts. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 60 rounds of 50 ms, about 3 s; it returns without failing if done never turns
        // true.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The service as the home screen leaves it running. */
    static AudioService startAudioService() throws ClassNotFoundException {
        AudioService.startAudioService(RuntimeEnvironment.getApplication());
        Host.startRequestedServices();
        return AudioService.getInstance();
    }

    static <T extends Activity> T open(String uri) throws Exception {
        // The service runs before the activity opens, as it does behind the home screen.
        startAudioService();
        @SuppressWarnings("unchecked")
        T activity = (T) Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get();
        idle(1);
        return activity;
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Every provider's last fix is at the point. */
    static void lastKnownAt(double latitude, double longitude) {
        for (String provider : locationManager().getAllProviders()) {
            shadowOf(locationManager()).setLastKnownLocation(provider, at(provider, latitude, longitude));
        }
    }

    static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
