/*
 * Shows one exhibit in a two-page pager, an info page and a play page, and drives one
 * download-or-delete button for all of the exhibit's guides. The exhibit id and the starting tab
 * come from the launching intent's data URI, and both pages get that id through the adapter. The
 * guide list is loaded through getGuides, and its cached promise is shared by the startup check
 * and by downloadOrDeleteAll. Together these keep the right button's icon and the progress wheel
 * in step with the AudioService download state. Tab icons are refreshed through onPageSelected,
 * both from pager events and from direct calls.
 */
package cn.zendalin.exibitour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.models.Guide;
import cn.zendalin.exibitour.promise.ProgressCallback;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseCallbackOnUiThread;
import cn.zendalin.exibitour.promise.PromiseCompleteCallback;
import cn.zendalin.exibitour.promise.PromiseException;
import cn.zendalin.exibitour.promise.PromiseVoidCallback;

import com.todddavies.components.progressbar.ProgressWheel;

import java.util.List;
import java.util.Locale;

public class PlayerActivity extends ActionBarActivity
        implements PlayerInfoFragment.OnFragmentInteractionListener,
        PlayerPlayFragment.OnFragmentInteractionListener,
        PlayerShareFragment.OnFragmentInteractionListener,
        View.OnClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Exhibit id taken from the intent URI path; it is passed to both pages and to every guide
     * query and download call.
     */
    String exibitId;
    /**
     * Cached guide query; it is read only through getGuides, which replaces it when it is missing
     * or rejected.
     */
    Promise<List<Guide>> guides;

    View bottomBar;
    ImageView leftBtnBg;
    ImageView leftBtnIcon;
    ImageView rightBtnBg;
    ImageView rightBtnIcon;
    ProgressWheel downloadProgressBar;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    ImageView infoTabIcon;
    ImageView playTabIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        infoTabIcon = (ImageView) findViewById(R.id.infoTabIcon);
        playTabIcon = (ImageView) findViewById(R.id.playTabIcon);
        leftBtnBg = (ImageView) findViewById(R.id.leftBtnBg);
        leftBtnIcon = (ImageView) findViewById(R.id.leftBtnIcon);
        rightBtnBg = (ImageView) findViewById(R.id.rightBtnBg);
        rightBtnIcon = (ImageView) findViewById(R.id.rightBtnIcon);
        bottomBar = findViewById(R.id.bottomBar);
        downloadProgressBar = (ProgressWheel) findViewById(R.id.downloadProgressBar);

        Intent intent = getIntent();
        // Every slash is stripped from the URI path, so a path of "/abc" gives "abc" and "/a/b"
        // gives "ab".
        exibitId = intent.getData().getPath().replace("/", "");

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        // The URI fragment picks the starting tab: "#play" or "#PLAY" opens page 1, and any other
        // fragment opens page 0. With no fragment the pager stays on its default page.
        String tab = intent.getData().getFragment();
        if (tab != null) {
            switch (tab.toLowerCase()) {
                case "play":
                    mViewPager.setCurrentItem(1);
                    break;
                // default is placed above the "info" case and falls through into it, so an unknown
                // tab name behaves like "info".
                default:
                case "info":
                    mViewPager.setCurrentItem(0);
                    break;
            }
        }
        // Called directly because setCurrentItem fires no selection event when the pager is
        // already on that page, as it is for page 0 at startup. Without this call the tab icons
        // would never be set.
        onPageSelected(mViewPager.getCurrentItem());

        leftBtnBg.setOnClickListener(this);
        leftBtnIcon.setOnClickListener(this);
        rightBtnBg.setOnClickListener(this);
        rightBtnIcon.setOnClickListener(this);
        bottomBar.setOnClickListener(this);

        infoTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direct onPageSelected call after this keeps the icons right even when the
                // tapped tab is already the current page.
                mViewPager.setCurrentItem(0);
                onPageSelected(mViewPager.getCurrentItem());
            }
        });
        playTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
                onPageSelected(mViewPager.getCurrentItem());
            }
        });

        // The wheel spins and the right icon stays hidden until the download state is known, so
        // the user cannot tap a button whose meaning is not settled yet.
        downloadProgressBar.setBarLength(330);
        downloadProgressBar.spin();
        downloadProgressBar.setVisibility(View.VISIBLE);
        rightBtnIcon.setVisibility(View.INVISIBLE);

        final AudioService service = AudioService.getInstance();
        // With no running AudioService the wheel keeps spinning and the right icon stays hidden.
        if (service != null) {
            // If a download for this exhibit is already in flight, for example one started from an
            // earlier visit to this screen, the screen attaches to that promise instead of
            // querying the guides.
            if (service.getDownloadExibitPromise(exibitId) != null) {
                rightBtnIcon.setVisibility(View.VISIBLE);
                rightBtnIcon.setImageResource(R.drawable.download);
                service.getDownloadExibitPromise(exibitId).progress(new ProgressCallback() {
                    float oldProgress = 0;
                    @Override
                    public void onProgress(final float progress) {
                        // Progress is taken as a fraction, and the wheel is redrawn only once it
                        // has risen by more than 0.01 since the last redraw. For example, 0.005 is
                        // skipped, then 0.012 is drawn as 360 × 0.012 ≈ 4 degrees.
                        if (progress - oldProgress > 0.01) {
                            // post queues the redraw on the view's UI thread, so it is correct
                            // whichever thread reports progress.
                            downloadProgressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadProgressBar.setProgress((int) (360f * progress));
                                    Log.i("PlayerActivity", "download: " + progress * 100 + "%");
                                }
                            });
                            oldProgress = progress;
                        }
                    }
                }).then(new PromiseCallbackOnUiThread<Void, Void>(this) {
                    @Override
                    public Promise<Void> processResultOnUiThread(Void result) throws Exception {
                        rightBtnIcon.setImageResource(R.drawable.delete);
                        return null;
                    }
                }).always(new PromiseCompleteCallback() {
                    @Override
                    public void onComplete() {
                        // Hides the wheel whether the download succeeded or failed.
                        downloadProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                // With no download running, the icon depends on whether every guide is already
                // stored locally: delete if so, download if not.
                getGuides().then(new PromiseVoidCallback<List<Guide>>() {
                    @Override
                    public void handleResult(List<Guide> guides) throws Exception {
                        downloadProgressBar.setVisibility(View.INVISIBLE);
                        rightBtnIcon.setVisibility(View.VISIBLE);
                        if (service.isGuidesDownloaded(guides)) {
                            rightBtnIcon.setImageResource(R.drawable.delete);
                        } else {
                            rightBtnIcon.setImageResource(R.drawable.download);
                        }
                    }
                }).fail(new PromiseVoidCallback<PromiseException>() {
                    @Override
                    public void handleResult(PromiseException e) throws Exception {
                        // If the guides cannot be loaded, the button still falls back to download,
                        // so the user can retry. Each retry re-runs the query because getGuides
                        // discards a rejected promise.
                        Log.i("PlayerActivity", "Cannot load guides", e);
                        downloadProgressBar.setVisibility(View.INVISIBLE);
                        rightBtnIcon.setVisibility(View.VISIBLE);
                        rightBtnIcon.setImageResource(R.drawable.download);
                    }
                });
            }
        }
    }

    /**
     * Returns the same promise to every caller until it is rejected. Later callbacks on a
     * fulfilled promise therefore reuse the loaded list without querying again, while a failed
     * load is retried on the next call.
     */
    Promise<List<Guide>> getGuides() {
        if (guides == null || guides.rejected()) {
            guides = Guide.queryWithExibit(new Exibit(exibitId)).all();
        }
        return guides;
    }

    void reloadExibit() {
    }

    /**
     * The right button's action. It resets the wheel to 0 and spins it, then loads the guides. If
     * all are local it asks for confirmation and deletes them; otherwise it starts the exhibit
     * download and tracks it just as onCreate does. With no running AudioService nothing happens.
     */
    void downloadOrDeleteAll() {
        final AudioService service = AudioService.getInstance();
        if (service != null) {
            downloadProgressBar.setProgress(0);
            downloadProgressBar.spin();
            downloadProgressBar.setVisibility(View.VISIBLE);
            getGuides().then(new PromiseVoidCallback<List<Guide>>() {
                @Override
                public void handleResult(final List<Guide> guides) throws Exception {
                    if (service.isGuidesDownloaded(guides)) {
                        // The wheel is hidden in always, so it stops whether the user confirms or
                        // declines; the guides are deleted and the icon reverts to download only
                        // on confirmation.
                        MessageBox.confirm(PlayerActivity.this, "确认删除该展览的本地内容？")
                                .then(new PromiseVoidCallback<Void>() {
                                    @Override
                                    public void handleResult(Void result) throws Exception {
                                        service.deleteGuides(guides);
                                        rightBtnIcon.setImageResource(R.drawable.download);
                                    }
                                })
                                .always(new PromiseCompleteCallback() {
                                    @Override
                                    public void onComplete() {
                                        downloadProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                    } else {
                        // Same throttled progress, icon and wheel handling as the startup branch.
                        // Only the promise differs: it comes from a new download rather than one
                        // already running.
                        service.downloadExibit(exibitId, guides).progress(new ProgressCallback() {
                            float oldProgress = 0;
                            @Override
                            public void onProgress(final float progress) {
                                if (progress - oldProgress > 0.01) {
                                    downloadProgressBar.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadProgressBar.setProgress((int) (360f * progress));
                                            Log.i("PlayerActivity", "download: " + progress * 100 + "%");
                                        }
                                    });
                                    oldProgress = progress;
                                }
                            }
                        }).then(new PromiseCallbackOnUiThread<Void, Void>(PlayerActivity.this) {
                            @Override
                            public Promise<Void> processResultOnUiThread(Void result) throws Exception {
                                rightBtnIcon.setImageResource(R.drawable.delete);
                                return null;
                            }
                        }).always(new PromiseCompleteCallback() {
                            @Override
                            public void onComplete() {
                                downloadProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }}).fail(new PromiseVoidCallback<PromiseException>() {
                    @Override
                    public void handleResult(PromiseException e) throws Exception {
                        // Only the wheel is hidden here; the icon keeps whatever it showed before
                        // the tap.
                        Log.i("PlayerActivity", "Cannot load guides", e);
                        downloadProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
        }
    }

    @Override
    public void onClick(View v) {
        // The left button closes the screen and the right button runs download or delete. Taps on
        // the bottom bar match neither branch.
        if (v == leftBtnBg || v == leftBtnIcon) {
            finish();
        } else if (v == rightBtnBg || v == rightBtnIcon) {
            downloadOrDeleteAll();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 highlights the info icon and position 1 highlights the guide icon. Any other
        // position shows both icons inactive.
        switch (position) {
            default:
                infoTabIcon.setImageResource(R.drawable.info);
                playTabIcon.setImageResource(R.drawable.guide);
                break;
            case 0:
                infoTabIcon.setImageResource(R.drawable.info_active);
                playTabIcon.setImageResource(R.drawable.guide);
                break;
            case 1:
                infoTabIcon.setImageResource(R.drawable.info);
                playTabIcon.setImageResource(R.drawable.guide_active);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * getCount limits positions to 0 and 1, so the null fallback here is never returned to the
         * pager.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = PlayerInfoFragment.newInstance(exibitId);
                    break;
                case 1:
                    fragment = PlayerPlayFragment.newInstance(exibitId);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Titles come from string resources, upper-cased in the default locale. Position 1 uses
         * title_section3.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            String s = null;
            switch (position) {
                case 0:
                    s = getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    s = getString(R.string.title_section3).toUpperCase(l);
                    break;
            }
            return s;
        }
    }
}
