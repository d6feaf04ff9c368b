/*
 * Shows one tappable row of white text as a drawer entry. It hides itself unless the hosting
 * PageViewActivity has a current issue with TOC pages in this view's orientation. That check runs
 * on attachment and again whenever an ancestor becomes visible. A tap closes the drawer through
 * the listener and then starts TocViewActivity for the issue, asking for a result. Inside any
 * other host the tap does nothing and the entry stays hidden.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.TocViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;

/**
 * The "Table of contents" entry of the reader drawer, shown when the current issue has TOC pages.
 * A tap closes the drawer and opens the issue's TOC; the page chosen there comes back to
 * PageViewActivity as the result of REQUEST_CODE_TOC_VIEW, which moves the reader to it.
 */
public class TocMenuView extends LinearLayout {

    private OnCloseLeftMenuListener mOnCloseLeftMenuListener;

    public TocMenuView(Context context) {
        this(context, null);
    }

    public TocMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView entry = new TextView(context);
        entry.setText(R.string.toc_menu_title);
        entry.setTextColor(Color.WHITE);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp converted to pixels for the side padding. The row height comes from the
        // toc_menu_item_height dimension.
        int padding = AppStudioCore.getInstance().convertDipToPixels(16);
        entry.setPadding(padding, 0, padding, 0);
        entry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openTableOfContents();
            }
        });
        addView(entry, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.toc_menu_item_height)));
    }

    public void setOnCloseLeftMenuListener(OnCloseLeftMenuListener listener) {
        mOnCloseLeftMenuListener = listener;
    }

    private Issue currentIssue() {
        // Only a PageViewActivity host can supply an issue. Any other context gives null.
        return getContext() instanceof PageViewActivity ? ((PageViewActivity) getContext()).getCurrentIssue() : null;
    }

    private void openTableOfContents() {
        Issue issue = currentIssue();
        if (issue == null) {
            return;
        }
        // The drawer listener is optional; without one the TOC opens and the drawer stays as it
        // is.
        if (mOnCloseLeftMenuListener != null) {
            mOnCloseLeftMenuListener.notifyCloseLeftMenu();
        }
        // currentIssue returns non-null only for a PageViewActivity host, so by this point the
        // context is an Activity.
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(activity, TocViewActivity.class);
        intent.putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, issue.getIdentifier());
        // REORDER_TO_FRONT brings an existing TocViewActivity in the task forward instead of
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityForResult(intent, PageViewActivity.REQUEST_CODE_TOC_VIEW);
        // The TOC slides in with push_right_in; 0 gives the reader no exit animation.
        activity.overridePendingTransition(R.anim.push_right_in, 0);
    }

    /** Shown only for issues with TOC pages in the current orientation. */
    private void refresh() {
        Issue issue = currentIssue();
        // The database is queried on each refresh, using the orientation this view currently
        // reports.
        boolean hasToc = issue != null
                && issue.hasTOCPages(AppStudioCore.getInstance().getReadableDatabase(), PageOrientation.getPageOrientation(this));
        setVisibility(hasToc ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    /** The drawer holding this view opened: the issue may have changed since. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This callback also fires for ancestor changes, which is how the drawer opening is
        // noticed. Changes to this view itself are skipped, because refresh's own setVisibility
        // would otherwise call refresh again. The attach check leaves the first refresh to
        // onAttachedToWindow.
        if (changedView != this && visibility == VISIBLE && isAttachedToWindow()) {
            refresh();
        }
    }
}
