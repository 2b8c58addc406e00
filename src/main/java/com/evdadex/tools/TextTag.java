/*
 * Draws up to two horizontally centred lines of text: a bold main line above a regular bottom
 * line, stacked as one block that is centred vertically in the view. Each setter stores its value
 * and calls invalidate, which is overridden to rebuild both paints from the current fields, so
 * size and colour changes reach the next onDraw. Texts, sizes and colours go into a Bundle on
 * save, and the paints are rebuilt from them on restore.
 */
package com.evdadex.tools;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class TextTag extends View {

    protected Paint mainTextPaint;
    protected Paint bottomTextPaint;

    private String bottomText;
    private String mainText;
    private float bottomTextSize;
    private float mainTextSize;
    private int mainTextColor;
    private int bottomTextColor;

    private static final String INSTANCE_STATE = "saved_instance";
    private static final String INSTANCE_BOTTOM_TEXT_SIZE = "bottom_text_size";
    private static final String INSTANCE_MAIN_TEXT_SIZE = "main_text_size";
    private static final String INSTANCE_BOTTOM_TEXT = "bottom_text";
    private static final String INSTANCE_MAIN_TEXT_COLOR = "main_text_color";
    private static final String INSTANCE_MAIN_TEXT= "main_text";
    private static final String INSTANCE_BOTTOM_TEXT_COLOR = "bottom_text_color";

    private RectF rectF = new RectF();

    /**
     * The constructor overwrites both colours with resource colours before initByAttributes copies
     * them into the live fields.
     */
    private int default_bottom_text_color = 0x70FFFFFF;
    private int default_main_text_color = 0xE0FFFFFF;
    /**
     * Field initializers run after the View super constructor, so getResources() already works
     * here; with dp2px's rounding term, 100 dp at density 1.5 gives 150.5, which the cast
     * truncates to 150 px.
     */
    private final int min_size = (int) dp2px(getResources(), 100);

    /**
     * Sizes in sp follow the user's font scale: at a scaledDensity of 2.0 the main text is 80 px
     * and the bottom text 36 px.
     */
    private float default_main_text_size = sp2px(getResources(), 40);
    private float default_bottom_text_size = sp2px(getResources(), 18);

    public TextTag(Context context) {
        this(context, null);
    }

    public TextTag(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextTag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        {
            // Must run before initByAttributes, which copies these defaults into the colour
            // fields, and before initPainters, which builds paints from those fields.
            default_main_text_color = context.getResources().getColor(R.color.gauge_finished_color);
            default_bottom_text_color = context.getResources().getColor(R.color.gauge_unfinished_color);
        }

        // The argument is not read, so this resets both texts to empty and every size and colour
        // to its default.
        initByAttributes(null);
        initPainters();
    }

    protected void initByAttributes(TypedArray attributes) {
        mainTextColor = default_main_text_color;
        mainTextSize = default_main_text_size;
        bottomTextColor = default_bottom_text_color;
        bottomTextSize = default_bottom_text_size;
        bottomText = "";
        mainText = "";
    }

    protected void initPainters() {
        mainTextPaint = new TextPaint();
        mainTextPaint.setColor(mainTextColor);
        mainTextPaint.setTextSize(mainTextSize);
        mainTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mainTextPaint.setAntiAlias(true);

        bottomTextPaint = new TextPaint();
        bottomTextPaint.setColor(bottomTextColor);
        bottomTextPaint.setTextSize(bottomTextSize);
        bottomTextPaint.setAntiAlias(true);
    }

    /**
     * Rebuilds both paints on every call, so a setter only has to change a field and call
     * invalidate for the new size or colour to be drawn.
     */
    @Override
    public void invalidate() {
        initPainters();
        super.invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getMainText() {
        return mainText;
    }

    public void setBottomText(String text) {
        this.bottomText = text;
        invalidate();
    }

    public void setMainText(String text) {
        this.mainText = text;
        invalidate();
    }

    public float getBottomTextSize() {
        return bottomTextSize;
    }

    public void setBottomTextSize(float bottomTextSize) {
        this.bottomTextSize = bottomTextSize;
        invalidate();
    }

    public float getMainTextSize() {
        return mainTextSize;
    }

    public void setMainTextSize(float mainTextSize) {
        this.mainTextSize = mainTextSize;
        invalidate();
    }

    public int getMainTextColor() {
        return mainTextColor;
    }

    public void setMainTextColor(int mainTextColor) {
        this.mainTextColor = mainTextColor;
        invalidate();
    }

    public int getBottomTextColor() {
        return bottomTextColor;
    }

    public void setBottomTextColor(int bottomTextColor) {
        this.bottomTextColor = bottomTextColor;
        invalidate();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Integer arithmetic: a min_size of 150 px gives 300 / 3 = 100 px.
        return min_size * 2/3;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return min_size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the spec size for EXACTLY, the smaller of the suggested and spec
        // sizes for AT_MOST, and the suggested minimum for UNSPECIFIED.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        rectF.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String main = getMainText();
        String bottom = getBottomText();

        // Calculate height of text
        float h = 0;
        // The main line counts its full ascent plus descent, but the bottom line counts only its
        // ascent, so bottom descenders fall outside the centred block; an empty string adds
        // nothing.
        if(!TextUtils.isEmpty(main))
            h += mainTextPaint.descent() - mainTextPaint.ascent(); // ascent is negative!
        if(!TextUtils.isEmpty(bottom))
            h += -bottomTextPaint.ascent(); // ascent is negative!

        // y is the top of the block, and each line is drawn at baseline y - ascent. Example:
        // height 200, main ascent -40 and descent 10, bottom ascent -20 gives h 70, y 65, main
        // baseline 105, then y 115 and bottom baseline 135.
        float y = (getHeight() - h) / 2f;

        if(!TextUtils.isEmpty(main)) {
            // Text wider than the view gets a negative x and overflows both edges equally.
            float xPos = (getWidth() - mainTextPaint.measureText(main)) / 2f;
            canvas.drawText(main, xPos, y - mainTextPaint.ascent(), mainTextPaint);
            y += -mainTextPaint.ascent() + mainTextPaint.descent();
        }

        if(!TextUtils.isEmpty(getBottomText())) {
            float xPos = (getWidth() - bottomTextPaint.measureText(bottom)) / 2f;
            canvas.drawText(bottom, xPos, y - bottomTextPaint.ascent(), bottomTextPaint);
        }
    }

    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        // The 0.5 makes a later (int) cast round to the nearest pixel instead of truncating; the
        // returned float itself is not rounded.
        return dp * scale + 0.5f;
    }


    public static float sp2px(Resources resources, float sp){
        final float scale = resources.getDisplayMetrics().scaledDensity;
        // There is no rounding term here, unlike dp2px, and scaledDensity makes the result follow
        // the user's font scale.
        return sp * scale;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The base View state is nested under its own key so that onRestoreInstanceState can pass
        // it back to super unchanged.
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putString(INSTANCE_MAIN_TEXT, getMainText());
        bundle.putString(INSTANCE_BOTTOM_TEXT, getBottomText());
        bundle.putFloat(INSTANCE_MAIN_TEXT_SIZE, getMainTextSize());
        bundle.putFloat(INSTANCE_BOTTOM_TEXT_SIZE, getBottomTextSize());
        bundle.putFloat(INSTANCE_MAIN_TEXT_SIZE, getMainTextSize());
        bundle.putFloat(INSTANCE_BOTTOM_TEXT_SIZE, getBottomTextSize());
        bundle.putInt(INSTANCE_MAIN_TEXT_COLOR, getMainTextColor());
        bundle.putInt(INSTANCE_BOTTOM_TEXT_COLOR, getBottomTextColor());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mainText = bundle.getString(INSTANCE_MAIN_TEXT);
            bottomText = bundle.getString(INSTANCE_BOTTOM_TEXT);
            mainTextSize = bundle.getFloat(INSTANCE_MAIN_TEXT_SIZE);
            bottomTextSize = bundle.getFloat(INSTANCE_BOTTOM_TEXT_SIZE);
            mainTextColor = bundle.getInt(INSTANCE_MAIN_TEXT_COLOR);
            bottomTextColor = bundle.getInt(INSTANCE_BOTTOM_TEXT_COLOR);
            // Restored sizes and colours only reach drawing once the paints are rebuilt from them.
            initPainters();
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
            return;
        }
        // Any other Parcelable goes straight to super, and the texts, sizes and colours keep their
        // current values.
        super.onRestoreInstanceState(state);
    }
}
