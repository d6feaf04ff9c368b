/*
 * Adds two transparent image buttons, previous then next, and centres them. The buttons are built
 * in the constructor, so no layout XML is needed. Each click looks up the hosting activity's pager
 * by id and moves it one page only when that view is an AppStudioViewPager that reports an
 * adapter. The pager is never stored, so a host without it, or a context that is not an Activity,
 * makes a click do nothing.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bririlin.appstudio.R;

/**
 * Previous / next page buttons of the reader, shown instead of the TOC controls for issues that
 * have no TOC pages. They move the reader's pager (R.id.flipper of the hosting activity).
 */
public class SideNavigatorView extends LinearLayout {

    public SideNavigatorView(Context context) {
        this(context, null);
    }

    public SideNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // The order of these calls sets the button order: previous is added first, so it comes
        // before next.
        addButton(android.R.drawable.ic_media_previous, R.string.side_navigator_previous, false);
        addButton(android.R.drawable.ic_media_next, R.string.side_navigator_next, true);
    }

    private void addButton(int iconId, int descriptionId, final boolean next) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconId);
        button.setContentDescription(getResources().getString(descriptionId));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager is looked up on every click, so the button always uses whatever view
                // holds the flipper id at that moment. A non-Activity context gives null.
                View pager = getContext() instanceof Activity ? ((Activity) getContext()).findViewById(R.id.flipper) : null;
                // The pager is moved only when it reports an adapter; otherwise the click is
                // dropped.
                if (pager instanceof AppStudioViewPager && ((AppStudioViewPager) pager).isPagerAdapterAvailable()) {
                    if (next) {
                        ((AppStudioViewPager) pager).nextPage();
                    } else {
                        ((AppStudioViewPager) pager).previousPage();
                    }
                }
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
