/*
 * Lists every issue returned by Issue.selectAll as a tappable title row in a vertical stack,
 * sorted newest first. refresh clears and rebuilds the rows. It runs when the view is attached and
 * again whenever an ancestor becomes visible, so the rows match the database at that moment. Each
 * row's click goes to openIssue, which acts only for issue state 2: it closes the drawer through
 * the optional listener, then starts the page view for that issue; any other state only shows a
 * toast.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Issues of the current publication in the reader drawer, newest first. A tap on an installed
 * issue closes the drawer and opens it in the reader; issues not downloaded are dimmed.
 */
public class BrowseMenuView extends LinearLayout {

    private static final String TAG = "BrowseMenuView";

    /**
     * Optional. When null, opening an issue skips the drawer-close step and still starts the
     * reader.
     */
    private OnCloseLeftMenuListener mOnCloseLeftMenuListener;

    public BrowseMenuView(Context context) {
        this(context, null);
    }

    public BrowseMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnCloseLeftMenuListener(OnCloseLeftMenuListener listener) {
        mOnCloseLeftMenuListener = listener;
    }

    /** Rebuilds the rows from the database. */
    private void refresh() {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        removeAllViews();
        List<Issue> issues = new ArrayList<Issue>();
        // A failed read is logged and leaves the list empty, so the menu shows no rows instead of
        // failing.
        try {
            List<Issue> rows = new Issue().selectAll(AppStudioCore.getInstance().getReadableDatabase());
            issues.addAll(rows);
        } catch (Exception e) {
            Log.w(TAG, "Failed to read the issues", e);
        }
        Collections.sort(issues, new Comparator<Issue>() {
            @Override
            public int compare(Issue a, Issue b) {
                Date da = a.getPublishedDate(), db = b.getPublishedDate();
                // Newest first, undated issues last. A 2024 date against a 2023 date returns a
                // negative value, so the 2024 issue comes first. A null date against any date
                // returns 1 and moves down. Two nulls tie.
                return da == null ? (db == null ? 0 : 1) : (db == null ? -1 : db.compareTo(da));
            }
        });
        int height = getResources().getDimensionPixelSize(R.dimen.toc_menu_item_height);
        int padding = AppStudioCore.getInstance().convertDipToPixels(16);
        for (final Issue issue : issues) {
            TextView row = new TextView(getContext());
            row.setText(issue.getTitle());
            row.setSingleLine(true);
            row.setTextColor(Color.WHITE);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, 0, padding, 0);
            // Only rows in issue state 2 are fully opaque. openIssue applies the same test, so
            // tapping a dimmed row only shows a toast.
            row.setAlpha(issue.getIssueState() == 2 ? 1.0f : 0.5f);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openIssue(issue);
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        }
    }

    private void openIssue(Issue issue) {
        if (issue.getIssueState() != 2) {
            Toast.makeText(getContext(), R.string.issue_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mOnCloseLeftMenuListener != null) {
            mOnCloseLeftMenuListener.notifyCloseLeftMenu();
        }
        // The view's context must be an Activity here; any other context fails this cast.
        AppStudioCore.getInstance().startPageViewActivity((Activity) getContext(), issue.getIdentifier());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    /** The drawer holding this view opened: downloads may have finished since. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reacts only when an ancestor's visibility changes, not this view's own, and only once
        // attached; the first build is left to onAttachedToWindow.
        if (changedView != this && visibility == VISIBLE && isAttachedToWindow()) {
            refresh();
        }
    }
}
