/*
 * Measures a VideoView so that it fits the space its parent offers while keeping the ratio given
 * through setVideoSize, shrinking whichever side is too long.
 */
package com.evdadex.common.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ResizedVideoView extends VideoView {

	private int mVideoWidth;
    private int mVideoHeight;
    
    
	public ResizedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ResizedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ResizedVideoView(Context context) {
		super(context);
	}
	
	/**
	 * Only stores the size; it takes effect at the next measure pass.
	 */
	public void setVideoSize(int videoWidth,int videoHeight)
	{
		mVideoWidth=videoWidth;
		mVideoHeight=videoHeight;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Before setVideoSize is called both sizes are 0, the ratio step is skipped and the sizes
		// come from the measure specs alone.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        // keep the video's aspect ratio
        if (mVideoWidth > 0 && mVideoHeight > 0 ) 
        {
            // Compares ratios by cross-multiplying. For example, a 1280x720 video in 1000x1000:
            // 1280000 > 720000, so height becomes 1000*720/1280 = 562.
            if ( mVideoWidth * height  > width * mVideoHeight ) 
            {
                height = width * mVideoHeight / mVideoWidth;
            } 
            else if ( mVideoWidth * height  < width * mVideoHeight ) 
            {
                width = height * mVideoWidth / mVideoHeight;
            } 
        }
        setMeasuredDimension(width, height);
	}
}
