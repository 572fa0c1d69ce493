package com.melraro.va;

import android.view.Surface;
import android.view.ViewGroup;

/**
 * A view that video is rendered on: it gives its Surface and fits itself to the video size by a
 * scale mode (VAHelper.SCALE_MODE_*).
 */
public interface TSRenderView {
    Surface getSurface();

    /**
     * Tells the view the video's size so it can fit it under the current scale mode.
     */
    void setVideoSize(int width, int height);

    void setScaleMode(byte mode);

    byte getScaleMode();

    void requestLayout();

    ViewGroup.LayoutParams getLayoutParams();
}
