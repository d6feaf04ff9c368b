package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holder of a HTML5ReplacementVideoView on the page web view. Hidden until its video plays, so the
 * page's own poster stays visible until then.
 */
public class HTML5ReplacementVideoViewContainer extends FrameLayout implements InteractiveView {

    public HTML5ReplacementVideoViewContainer(Context context) {
        super(context);
        setVisibility(GONE);
    }

    @Override
    public void notifyWillAppear() {
        setVisibility(VISIBLE);
    }

    /** Hides the container and pauses its video. */
    @Override
    public void notifyWillDisappear() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof HTML5ReplacementVideoView && ((HTML5ReplacementVideoView) child).isPlaying()) {
                ((HTML5ReplacementVideoView) child).pause();
            }
        }
        setVisibility(GONE);
    }
}
