package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 360 degree image widget: shows one frame of an image sequence and turns through the frames
 * while the user drags sideways. JSON keys: see WidgetImageView.
 */
public class Widget360ImageView extends ImageView implements InteractiveView {

    /** Drag distance, in dp, that moves the view by one step. */
    private static final int STEP_DP = 10;

    private String[] mFrames;
    private int mFrame = -1;
    private int mFramesPerStep;
    private boolean mWrap;
    private float mStepPx;
    private float mLastX;

    /**
     * @param framesPerStep frames advanced for each drag step
     * @param wrap          true to turn round past the last frame to the first (a full circle)
     */
    public Widget360ImageView(Context context, JSONObject widget, String pageDir, int framesPerStep, boolean wrap) throws JSONException {
        super(context);
        setLayoutParams(WidgetImageView.layoutParams(context, widget));
        setScaleType(ScaleType.FIT_CENTER);
        JSONArray images = widget.getJSONArray("images");
        mFrames = new String[images.length()];
        for (int i = 0; i < mFrames.length; i++) {
            mFrames[i] = WidgetImageView.resolvePath(pageDir, images.getString(i));
        }
        mFramesPerStep = framesPerStep;
        mWrap = wrap;
        mStepPx = STEP_DP * context.getResources().getDisplayMetrics().density;
        showFrame(0);
    }

    private void showFrame(int frame) {
        int count = mFrames.length;
        if (count == 0) {
            return;
        }
        frame = mWrap ? ((frame % count) + count) % count : Math.max(0, Math.min(count - 1, frame));
        if (frame != mFrame) {
            mFrame = frame;
            setImageBitmap(BitmapFactory.decodeFile(mFrames[frame]));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                // Keeps the pager from taking the drag as a page swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((event.getX() - mLastX) / mStepPx);
                if (steps != 0) {
                    showFrame(mFrame - steps * mFramesPerStep);
                    mLastX += steps * mStepPx;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }

    @Override
    public void notifyWillAppear() {
        // Nothing runs in the background; the current frame stays shown.
    }

    /** The page was left: back to the front view for the next visit. */
    @Override
    public void notifyWillDisappear() {
        showFrame(0);
    }
}
