/*
 * Displays one guide as a list row with a poster, a play/pause button and a seek bar with
 * remaining time, and mirrors the AudioService player state in it. initWithGuide binds the row to
 * a guide and registers it as a play listener, after which the service's play, pause, stop and
 * progress events update the row through posted UI-thread runnables. Every event for another guide
 * turns this row back to non-current, so a row shows its seek bar only while its guide is the one
 * being played. The isDragging flag keeps progress events from moving the bar while the user drags
 * it, and releasing the bar asks the service to seek.
 */
package cn.zendalin.exibitour;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.models.Guide;
import cn.zendalin.exibitour.promise.PromiseVoidCallback;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * A row that shows one guide with its poster, play/pause button and playback progress.
 */
public class PlayerItemView extends RelativeLayout
        implements AudioService.PlayAudioListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private TextView name;
    private RoundedImageView poster;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private TextView remainTime;

    private Guide guide;
    private Exibit exibit;
    private List<Guide> guides;

    /**
     * The three flags hold what the row currently shows. The setters compare against them so views
     * are touched only on a real change.
     */
    private boolean isPlaying;
    private boolean isCurrent;
    /**
     * True between the start and end of a user drag on the seek bar; onUpdateProgress leaves the
     * bar and label alone while it is set.
     */
    private boolean isDragging;

    public PlayerItemView(Context context) {
        super(context);
        init();
    }

    public PlayerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {
    }

    public Guide getGuide() {
        return guide;
    }

    /**
     * Binding the same guide again (by equals) does nothing, so reused rows are not reset or
     * re-registered. Child views are looked up here, so this must run after the row's layout is
     * inflated. A new guide resets the row to not current and not playing, loads the poster from
     * the cache directory, and adds this row as a listener each time.
     */
    public void initWithGuide(Guide guide, Exibit exibit, List<Guide> guides, final Context context) {
        if (!guide.equals(this.guide)) {
            this.guide = guide;
            this.exibit = exibit;
            this.guides = guides;

            name = (TextView) findViewById(R.id.name);
            poster = (RoundedImageView) findViewById(R.id.poster);
            playPauseButton = (ImageView) findViewById(R.id.playPauseImage);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            remainTime = (TextView) findViewById(R.id.remainTime);

            isPlaying = false;
            isCurrent = false;
            playPauseButton.setImageResource(R.drawable.play);
            seekBar.setVisibility(View.INVISIBLE);
            remainTime.setVisibility(View.INVISIBLE);

            name.setText(guide.getName());
            guide.getPoster().image(context.getCacheDir()).then(new PromiseVoidCallback<Bitmap>() {
                @Override
                public void handleResult(Bitmap image) throws Exception {
                    poster.setImageBitmap(image);
                }
            });

            playPauseButton.setOnClickListener(this);

            seekBar.setOnSeekBarChangeListener(this);

            AudioService service = AudioService.getInstance();
            if (service != null) {
                service.addPlayAudioListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        AudioService service = AudioService.getInstance();
        if (service != null) {
            // The service decides whether to play or pause; the icon changes only when its play or
            // pause event arrives.
            service.toggle(exibit, guides, guide, true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Remaining time is the bar's max minus its progress, shown as minutes and seconds with a
        // leading minus. For example, a max of 125 and progress of 5 give -02:00.
        int totalTime = seekBar.getMax();
        remainTime.setText(String.format("-%02d:%02d", (totalTime - progress) / 60,
                (totalTime - progress) % 60));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AudioService service = AudioService.getInstance();
        if (service != null) {
            // The progress is in the same units as the bar's max, which onUpdateProgress sets from
            // totalTime.
            service.seek(guide, seekBar.getProgress());
        }
        // Cleared only after the seek request, so no progress event can move the bar back to the
        // old position in between.
        isDragging = false;
    }

    void setIsPlaying(boolean isPlaying) {
        if (isPlaying != this.isPlaying) {
            this.isPlaying = isPlaying;
            playPauseButton.setImageResource(isPlaying ? R.drawable.pause : R.drawable.play);
        }
    }

    /**
     * Leaving the current state hides the bar and resets it to indeterminate at 0, and forces the
     * play icon. The next time this guide becomes current, the bar shows no stale position until a
     * total time arrives.
     */
    void setIsCurrent(boolean isCurrent) {
        if (isCurrent && !this.isCurrent) {
            this.isCurrent = isCurrent;
            seekBar.setVisibility(View.VISIBLE);
            remainTime.setVisibility(View.VISIBLE);
        } else if (!isCurrent && this.isCurrent) {
            this.isCurrent = isCurrent;
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setIndeterminate(true);
            seekBar.setProgress(0);
            remainTime.setVisibility(View.INVISIBLE);
            setIsPlaying(false);
        }
    }

    @Override
    public void onPlay(final Guide guide) {
        // post moves the update onto the UI thread, since the service may report from elsewhere. A
        // play event for a different guide demotes this row.
        post(new Runnable() {
            @Override
            public void run() {
                if (PlayerItemView.this.guide.equals(guide)) {
                    setIsCurrent(true);
                    setIsPlaying(true);
                } else {
                    setIsCurrent(false);
                }
            }
        });
    }

    @Override
    public void onPause(final Guide guide) {
        // A paused guide stays current, so its bar and remaining time remain visible with the play
        // icon.
        post(new Runnable() {
            @Override
            public void run() {
                if (PlayerItemView.this.guide.equals(guide)) {
                    setIsCurrent(true);
                    setIsPlaying(false);
                } else {
                    setIsCurrent(false);
                }
            }
        });
    }

    @Override
    public void onStop(final Guide guide) {
        // A stopped guide is treated the same as a paused one here: still current, showing the
        // play icon.
        post(new Runnable() {
            @Override
            public void run() {
                if (PlayerItemView.this.guide.equals(guide)) {
                    setIsCurrent(true);
                    setIsPlaying(false);
                } else {
                    setIsCurrent(false);
                }
            }
        });
    }

    @Override
    public void onUpdateProgress(Guide guide, final boolean isPlaying,
                                 final float totalTime, final float time) {
        // Unlike the other events, the guide is compared before posting, so only the runnable for
        // the matching branch is queued.
        if (this.guide.equals(guide)) {
            post(new Runnable() {
                @Override
                public void run() {
                    setIsCurrent(true);
                    setIsPlaying(isPlaying);
                    if (!isDragging) {
                        // A non-positive total time leaves the bar indeterminate, with the max it
                        // last had.
                        if (totalTime > 0) {
                            seekBar.setIndeterminate(false);
                            seekBar.setMax((int) totalTime);
                        }
                        // A negative time skips the position and label update, while the current
                        // and playing state is still applied.
                        if (time >= 0) {
                            seekBar.setProgress((int) time);
                            // Remaining time is the bar's max minus elapsed. For example, 200 and
                            // 50 give -02:30.
                            remainTime.setText(String.format("-%02d:%02d", (seekBar.getMax() - (int) time) / 60,
                                    (seekBar.getMax() - (int) time) % 60));
                        }
                    }
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setIsCurrent(false);
                }
            });
        }
    }
}
