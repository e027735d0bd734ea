package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ProgressWheel library view: a ring drawn with the rim shader, an arc over it
 * for the progress in percent, and, once a() is called, a short arc that keeps spinning.
 */
public class ProgressWheel extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private boolean spinning;
    private int spinAngle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(12);
        rimPaint.setColor(0xff555555);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12);
        barPaint.setColor(0xffffffff);
    }

    public void setRimShader(Shader shader) {
        rimPaint.setShader(shader);
        invalidate();
    }

    /** Progress in percent, 0 to 100. */
    public void setProgress(int percent) {
        progress = percent;
        invalidate();
    }

    /** Starts the spinning arc. */
    public void a() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF ring = new RectF(6, 6, getWidth() - 6, getHeight() - 6);
        canvas.drawArc(ring, 0, 360, false, rimPaint);
        canvas.drawArc(ring, -90, progress * 360 / 100f, false, barPaint);
        if (spinning && getVisibility() == VISIBLE) {
            canvas.drawArc(ring, spinAngle, 45, false, barPaint);
            spinAngle = (spinAngle + 10) % 360;
            postInvalidateDelayed(20);
        }
    }
}
