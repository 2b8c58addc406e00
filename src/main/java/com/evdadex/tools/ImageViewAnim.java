/*
 * An ImageView that starts its drawable's animation when it is built, if that drawable is an
 * AnimationDrawable. Only the constructors that take attributes start it. A view built with just a
 * Context starts nothing, and neither does any other drawable or an empty view.
 */
package com.evdadex.tools;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewAnim extends ImageView {

    public ImageViewAnim(Context context) {
        super(context);
    }

    public ImageViewAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        StartAnimation();
    }

    public ImageViewAnim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        StartAnimation();
    }

    private void StartAnimation()
    {
        Drawable drawableResources = getDrawable();
        if (  drawableResources != null && drawableResources instanceof AnimationDrawable)
        {
            AnimationDrawable animation = (AnimationDrawable) drawableResources;
            animation.start();
        }

    }


}
