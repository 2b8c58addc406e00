package com.evdadex.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws progress of max as an arc open at the bottom, with the progress value in the middle and
 * the bottom text in the opening. The part done is in gauge_finished_color, the rest in
 * gauge_unfinished_color, as TextTag draws its two texts.
 */
public class ArcProgress extends View {

    private static final float ARC_ANGLE = 288f;

    private final Paint arcPaint = new Paint();
    private final Paint mainTextPaint = new TextPaint();
    private final Paint bottomTextPaint = new TextPaint();
    private final RectF rectF = new RectF();

    private int progress = 0;
    private int max = 100;
    private String bottomText = "";

    private final int finishedColor;
    private final int unfinishedColor;
    private final float strokeWidth = TextTag.dp2px(getResources(), 8);
    private final int min_size = (int) TextTag.dp2px(getResources(), 100);

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        finishedColor = context.getResources().getColor(R.color.gauge_finished_color);
        unfinishedColor = context.getResources().getColor(R.color.gauge_unfinished_color);

        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        mainTextPaint.setAntiAlias(true);
        mainTextPaint.setColor(finishedColor);
        mainTextPaint.setTextSize(TextTag.sp2px(getResources(), 36));
        mainTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        bottomTextPaint.setAntiAlias(true);
        bottomTextPaint.setColor(unfinishedColor);
        bottomTextPaint.setTextSize(TextTag.sp2px(getResources(), 16));
    }

    public int getMax() {
        return max;
    }

    /** A max below 1 is ignored. */
    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(resolveSize(min_size, widthMeasureSpec), resolveSize(min_size, heightMeasureSpec));
        setMeasuredDimension(size, size);
        rectF.set(strokeWidth / 2f, strokeWidth / 2f, size - strokeWidth / 2f, size - strokeWidth / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The arc starts at the lower left and runs clockwise; the part done is the share of
        // progress in max, kept within 0..max.
        float startAngle = 270f - ARC_ANGLE / 2f;
        float done = ARC_ANGLE * Math.max(0, Math.min(progress, max)) / max;

        arcPaint.setColor(unfinishedColor);
        canvas.drawArc(rectF, startAngle, ARC_ANGLE, false, arcPaint);
        if (done > 0) {
            arcPaint.setColor(finishedColor);
            canvas.drawArc(rectF, startAngle, done, false, arcPaint);
        }

        String main = String.valueOf(progress);
        float y = (getHeight() - mainTextPaint.descent() - mainTextPaint.ascent()) / 2f;
        canvas.drawText(main, (getWidth() - mainTextPaint.measureText(main)) / 2f, y, mainTextPaint);

        if (!TextUtils.isEmpty(bottomText)) {
            canvas.drawText(bottomText, (getWidth() - bottomTextPaint.measureText(bottomText)) / 2f,
                    getHeight() - bottomTextPaint.descent(), bottomTextPaint);
        }
    }
}
