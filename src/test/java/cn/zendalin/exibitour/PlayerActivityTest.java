/*
 * Opens PlayerActivity with player URIs and checks its two pages, info and guides, and the tab
 * icons that switch between them. It checks guide rows that play, pause and seek through the
 * running AudioService. It also checks downloading and deleting the exhibit's guide audio in the
 * cache directory, with a confirmation dialog before deleting. AppTest.open starts the audio
 * service first and idles one second, so the exhibit and its guides are loaded when the checks
 * run.
 */
package cn.zendalin.exibitour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivityTest extends AppTest {
    static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    static String info(PlayerActivity player) {
        // The info page is found as the parent of its time label, so every field is read from that
        // one page.
        View page = (View) player.findViewById(R.id.timeLabel).getParent();
        return text(page, R.id.name) + "|" + text(page, R.id.timeLabel) + "|" + text(page, R.id.locationLabel)
                + "|" + text(page, R.id.feeLabel) + "|" + text(page, R.id.description);
    }

    @Test
    public void pagesAndTabsFollowTheUriAndTheTabs() throws Exception {
        // A demo.example URI with no fragment opens on page 0, the info page.
        PlayerActivity player = open("demo.example://player/dated");
        assertEquals(0, player.mViewPager.getCurrentItem());
        assertEquals(R.drawable.info_active, imageOf(player, R.id.infoTabIcon));
        // Each tab icon switches the page and swaps the icons between their active and plain
        // drawables.
        player.playTabIcon.performClick();
        assertEquals(1, player.mViewPager.getCurrentItem());
        assertEquals(R.drawable.info, imageOf(player, R.id.infoTabIcon));
        assertEquals(R.drawable.guide_active, imageOf(player, R.id.playTabIcon));
        player.infoTabIcon.performClick();
        assertEquals(0, player.mViewPager.getCurrentItem());

        // The zendalin.cn scheme also resolves, and its #play fragment opens on the guide page.
        PlayerActivity play = open("zendalin.cn://player/dated#play");
        assertEquals(1, play.mViewPager.getCurrentItem());
        assertEquals(R.drawable.guide_active, imageOf(play, R.id.playTabIcon));
        // The left button finishes the activity.
        play.leftBtnBg.performClick();
        assertTrue(play.isFinishing());
    }

    @Test
    public void infoPageShowsTheExhibit() throws Exception {
        assertEquals("Dated|2015.09.01 - 2015.12.31 | 9:30 - 18:00|Hall 1|免费|Bronzes.",
                info(PlayerActivityTest.<PlayerActivity>open("demo.example://player/dated")));
        // Daily has an empty description, so its line ends with the separator.
        assertEquals("Daily|每天 | 9:00 - 17:00|Hall 2|40 元|",
                info(PlayerActivityTest.<PlayerActivity>open("demo.example://player/daily")));
    }

    @Test
    public void guideRowsPlayPauseAndSeek() throws Exception {
        PlayerActivity player = open("zendalin.cn://player/dated#play");
        ListView list = (ListView) player.findViewById(R.id.playerList);
        PlayerItemView first = (PlayerItemView) list.getAdapter().getView(0, null, list);
        assertEquals("First", text(first, R.id.name));
        assertEquals("Second", text(list.getAdapter().getView(1, null, list), R.id.name));
        SeekBar seekBar = (SeekBar) first.findViewById(R.id.seekBar);
        // The seek bar stays hidden until the row's guide plays.
        assertEquals(View.INVISIBLE, seekBar.getVisibility());

        // Clicking row 0 plays the first guide through the service already running.
        list.performItemClick(first, 0, 0);
        idle(0.1);
        AudioService service = AudioService.getInstance();
        assertTrue(service.player.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) first.findViewById(R.id.playPauseImage)).getDrawable()).getCreatedFromResId());
        // The remaining time is first set by a progress update from the service's timer thread, so
        // it is awaited in real time.
        await(() -> !text(first, R.id.remainTime).isEmpty());
        assertEquals("-00:02", text(first, R.id.remainTime));
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // The seek bar's maximum is the length in seconds: 2000 ms gives 2.
        assertEquals(2, seekBar.getMax());

        // Dragging is simulated as start tracking, set to 1, stop tracking; the player then seeks
        // to 1 s, leaving -00:01.
        first.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1);
        first.onStopTrackingTouch(seekBar);
        // idle(0) runs only the tasks already due, without advancing the clock.
        idle(0);
        assertEquals("-00:01", text(first, R.id.remainTime));
        assertEquals(1, service.player.getCurrentPosition() / 1000);

        first.findViewById(R.id.playPauseImage).performClick();
        idle(0.1);
        assertFalse(service.player.isPlaying());
        assertEquals(R.drawable.play, shadowOf(((ImageView) first.findViewById(R.id.playPauseImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadsAllGuidesAndReattaches() throws Exception {
        PlayerActivity player = open("demo.example://player/dated");
        // With no guide audio cached, the right button shows the download icon.
        assertEquals(R.drawable.download, imageOf(player, R.id.rightBtnIcon));
        File cached = new File(player.getCacheDir(), "a2.wav");
        // a2.wav already holds marker text; the check that it is unchanged shows the download
        // skips a file it already has.
        Files.write(cached.toPath(), "already here".getBytes());

        // The service keeps the download's promise under the exhibit id, so it can be looked up
        // while the download runs.
        player.rightBtnBg.performClick();
        List<Float> progress = new ArrayList<>();
        AudioService.getInstance().getDownloadExibitPromise("dated").progress(progress::add);
        Intent reopen = new Intent(Intent.ACTION_VIEW, Uri.parse("demo.example://player/dated"));
        // A second activity opened during the download still shows the download icon, visible.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, reopen).create().get();
        assertEquals(View.VISIBLE, again.rightBtnIcon.getVisibility());
        assertEquals(R.drawable.download, imageOf(again, R.id.rightBtnIcon));
        idle(1);

        // A single progress value of 0.5 is reported: a1.wav is downloaded and a2.wav is left as
        // it was.
        assertEquals("[0.5]", progress.toString());
        assertEquals(8044, new File(player.getCacheDir(), "a1.wav").length());
        assertEquals("already here", new String(Files.readAllBytes(cached.toPath())));
        // Both activities end with the delete icon and a hidden wheel, including the one opened
        // after the download had started.
        for (PlayerActivity shown : new PlayerActivity[]{player, again}) {
            assertEquals(R.drawable.delete, imageOf(shown, R.id.rightBtnIcon));
            assertEquals(View.INVISIBLE, shown.downloadProgressBar.getVisibility());
        }
    }

    @Test
    public void downloadWithTheCloudUnreachableStopsTheWheel() throws Exception {
        // With the data file absent, the cloud is unreachable.
        useData("src/test/resources/absent.json");
        PlayerActivity player = open("demo.example://player/dated");
        player.rightBtnBg.performClick();
        idle(1);
        // The failure hides the wheel and brings back the download icon.
        assertEquals(View.INVISIBLE, player.downloadProgressBar.getVisibility());
        assertEquals(R.drawable.download, imageOf(player, R.id.rightBtnIcon));
    }

    @Test
    public void deletesDownloadedGuidesOnlyWhenConfirmed() throws Exception {
        PlayerActivity player = open("demo.example://player/dated");
        File[] files = {new File(player.getCacheDir(), "a1.wav"), new File(player.getCacheDir(), "a2.wav")};
        for (File file : files) {
            Files.write(file.toPath(), new byte[8]);
        }
        // The icon is chosen when the player opens, so it is opened again once both files exist,
        // and now shows delete.
        player = open("demo.example://player/dated");
        assertEquals(R.drawable.delete, imageOf(player, R.id.rightBtnIcon));

        player.rightBtnIcon.performClick();
        idle(0.1);
        // The negative button keeps both files and the delete icon.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0.1);
        assertTrue(files[0].exists() && files[1].exists());
        assertEquals(R.drawable.delete, imageOf(player, R.id.rightBtnIcon));

        player.rightBtnIcon.performClick();
        idle(0.1);
        // The positive button deletes both files and brings back the download icon.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0.1);
        assertFalse(files[0].exists() || files[1].exists());
        assertEquals(R.drawable.download, imageOf(player, R.id.rightBtnIcon));
    }
}
