/*
 * A VideoView that measures itself larger than its bounds so the video fills them at its own
 * aspect ratio, with no letterbox bars. setVideoSize stores the source dimensions and requests a
 * new layout. Until both the video and the spec sizes are positive, the view simply takes the spec
 * size.
 */
package com.elveto.aisoulmate.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

public class CoverVideoView extends VideoView {
    private int videoWidth = 0;
    private int videoHeight = 0;

    public CoverVideoView(Context context) {
        super(context);
    }

    public CoverVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // A spec size of 0, as under UNSPECIFIED, or an unknown video size keeps the given size
        // unchanged.
        if (widthSize <= 0 || heightSize <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            setMeasuredDimension(widthSize, heightSize);
            return;
        }
        // Enlarge one side so the video covers the whole view at its own aspect ratio.
        float videoRatio = (float) videoWidth / videoHeight;
        // View 1080×1920 (ratio 0.5625) with video 1920×1080 (ratio about 1.778): the video is
        // wider, so width becomes round(1920 × 1.778) = 3413 and height stays 1920.
        if (videoRatio > (float) widthSize / heightSize) {
            widthSize = Math.round(heightSize * videoRatio);
        } else {
            heightSize = Math.round(widthSize / videoRatio);
        }
        setMeasuredDimension(widthSize, heightSize);
    }
}
