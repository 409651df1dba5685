/*
 * Checks AudioService as a listener would see it: the test class records every play, pause, stop
 * and progress callback as strings in call order. Before each test, the service is started as the
 * home screen leaves it, the test registers itself, and the guides of exhibit "dated" are loaded
 * from the test cloud data. The tests drive the service through toggle and the notification's
 * buttons. They then compare the recorded events, the player state, the service's last log line
 * and the notification against fixed values.
 */
package cn.zendalin.exibitour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.models.Guide;
import cn.zendalin.exibitour.promise.Promise;

public class AudioServiceTest extends AppTest implements AudioService.PlayAudioListener {
    /**
     * One entry per callback, "play", "pause" or "stop" plus the guide name, so a whole sequence
     * compares as one string.
     */
    final List<String> events = new ArrayList<>();
    /**
     * One entry per progress update: the guide name and total time in seconds, so 2000 ms of media
     * gives "First 2.0".
     */
    final List<String> progress = new ArrayList<>();
    AudioService service;
    Exibit exibit = new Exibit("dated");
    List<Guide> guides;

    @Override
    public void onPlay(Guide guide) {
        events.add("play " + guide.getName());
    }

    @Override
    public void onPause(Guide guide) {
        events.add("pause " + guide.getName());
    }

    @Override
    public void onStop(Guide guide) {
        // A stop with no guide is recorded as "stop null"; the first test's expected events begin
        // with one, sent before anything plays.
        events.add("stop " + (guide == null ? null : guide.getName()));
    }

    @Override
    public void onUpdateProgress(Guide guide, boolean seekable, float totalTime, float time) {
        progress.add(guide.getName() + " " + totalTime);
    }

    @Before
    public void startService() throws Exception {
        service = startAudioService();
        service.addPlayAudioListener(this);
        // The query is answered only when the main looper runs, so its result is read after
        // idle(0.1).
        Promise<List<Guide>> query = Guide.queryWithExibit(exibit).all();
        idle(0.1);
        guides = query.result();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is the one the service posts; the first test expects it to be gone, so
        // null, once the last guide ends.
        return shadowOf(manager).getNotification(0);
    }

    String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AudioService");
        // The service's latest message under its own tag; tests use it to tell whether a guide
        // played through its URL or from a file.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void playsPausesResumesAndMovesOnToTheEnd() throws Exception {
        // An a2.wav is put in the cache before playing; after the first guide ends, the log shows
        // a play from file rather than online.
        Files.write(new File(service.getCacheDir(), "a2.wav").toPath(), new byte[8]);
        service.toggle(exibit, guides, guides.get(0), true);
        idle(0.1);
        assertTrue(lastLog().startsWith("start play online: file:"));
        assertTrue(service.player.isPlaying());
        // Progress comes from the service's timer thread, not the looper clock, so await polls in
        // real time.
        await(() -> !progress.isEmpty());
        assertEquals("First 2.0", progress.get(0));

        // Toggling the guide that is playing pauses it; toggling it again resumes it.
        service.toggle(exibit, guides, guides.get(0), true);
        assertFalse(service.player.isPlaying());
        service.toggle(exibit, guides, guides.get(0), true);
        assertTrue(service.player.isPlaying());

        // 2.1 s passes the 2 s length set in AppTest, so the first guide ends and the service
        // moves on to the next one.
        idle(2.1);
        assertTrue(lastLog().startsWith("start play file: "));
        assertTrue(service.player.isPlaying());
        // Another 2.1 s ends the second guide; nothing follows it, so the events end with "stop
        // Second" and the notification is cancelled.
        idle(2.1);
        assertEquals("[stop null, play First, pause First, play First, stop First, play Second, stop Second]",
                events.toString());
        assertNull(notification());
    }

    @Test
    public void notificationShowsAndControlsTheGuide() throws Exception {
        service.toggle(exibit, guides, guides.get(0), true);
        idle(0.1);
        Notification notification = notification();
        // contentView is a RemoteViews; apply inflates it into real views so its text and images
        // can be read. Each inflation is a snapshot, so the views are inflated again after each
        // change.
        View shown = notification.contentView.apply(service, new FrameLayout(service));
        assertEquals("First", ((TextView) shown.findViewById(R.id.name)).getText().toString());
        assertEquals(0xff282828, ((android.graphics.drawable.BitmapDrawable) ((ImageView) shown.findViewById(R.id.poster)).getDrawable()).getBitmap().getPixel(1, 1));
        await(() -> !progress.isEmpty());
        shown = notification.contentView.apply(service, new FrameLayout(service));
        // After the first progress update, the remaining time of 2000 ms media shows as -00:02.
        assertEquals("-00:02", ((TextView) shown.findViewById(R.id.remainTime)).getText().toString());

        // Clicking the inflated button runs its pending intent; idling lets the service handle it.
        shown.findViewById(R.id.playPauseImage).performClick();
        idle(0.1);
        assertFalse(service.player.isPlaying());
        shown = notification.contentView.apply(service, new FrameLayout(service));
        assertEquals(R.drawable.play, shadowOf(((ImageView) shown.findViewById(R.id.playPauseImage)).getDrawable()).getCreatedFromResId());
        // Forward moves to the next guide and backward back to the first, as the guide names show.
        shown.findViewById(R.id.forward).performClick();
        idle(0.1);
        assertEquals("Second", service.playingGuide.getName());
        shown = notification.contentView.apply(service, new FrameLayout(service));
        shown.findViewById(R.id.backward).performClick();
        idle(0.1);
        assertEquals("First", service.playingGuide.getName());

        // The content intent's saved intent is opened as a tap on the notification would; page 1
        // is the guide page.
        PlayerActivity player = (PlayerActivity) Host.open(shadowOf(notification.contentIntent).getSavedIntent()).get();
        assertEquals(1, player.mViewPager.getCurrentItem());

        Promise<List<Guide>> other = Guide.queryWithExibit(new Exibit("daily")).all();
        idle(0.1);
        // Playing a guide of another exhibit repoints the content intent at that exhibit's player,
        // with the #play fragment.
        service.toggle(new Exibit("daily"), other.result(), other.result().get(0), true);
        idle(0.1);
        // notification() is fetched again because the service has posted a new one.
        assertEquals("zendalin.cn://player/daily#play",
                shadowOf(notification().contentIntent).getSavedIntent().getDataString());
    }
}
