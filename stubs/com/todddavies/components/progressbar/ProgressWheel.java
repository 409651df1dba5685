// Stand-in for the ProgressWheel view library (not served by any registry reachable here).
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wheel that either spins an arc of the bar length, or shows progress as an arc of 0 to 360
 * degrees.
 */
public class ProgressWheel extends View {
    private static final int SPIN_STEP = 10;
    private static final int FRAME_MILLIS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int barLength = 60;
    private int progress = 0;
    private int spinAngle = 0;
    private boolean spinning = false;

    /**
     * Unlike the library's wheel, no style attributes are read from attrs here; width and color
     * are fixed.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF1565C0);
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    /**
     * Stops the spin; the arc then covers progress degrees out of 360.
     */
    public void setProgress(int progress) {
        spinning = false;
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (spinning) {
            canvas.drawArc(bounds, spinAngle - 90, barLength, false, paint);
            spinAngle = (spinAngle + SPIN_STEP) % 360;
            postInvalidateDelayed(FRAME_MILLIS);
        } else {
            canvas.drawArc(bounds, -90, progress, false, paint);
        }
    }
}
