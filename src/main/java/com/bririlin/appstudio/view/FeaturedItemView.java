/*
 * Shows one issue cell and drives its lifecycle. setFeaturedItem binds a FeaturedItem and its
 * holder, registers this view as the item's observer and fills the texts, cover and click
 * listeners. updateState sets the label and visibility of every control from the issue's stored
 * state plus two local flags, and performAction runs whichever action that label names. The item
 * reports progress and events back through the FeaturedItemObserver methods, which keep the flags
 * current and call updateState again. The flags belong to the bound item, so binding a different
 * item clears them.
 */
package com.bririlin.appstudio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.selvevio.common.event.Event;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One cell of the featured grid / issue manager (root of layout featured_item): cover, titles and
 * an action that follows the issue state (buy, download, cancel, read), with delete and update
 * controls for installed issues and download progress while installing.
 */
public class FeaturedItemView extends LinearLayout implements FeaturedItemObserver {
    /**
     * Compared with the issue's stored state; any other value counts as neither downloading nor
     * installed.
     */
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_INSTALLED = 2;

    protected FeaturedItem mItem;
    protected FeaturedViewHolder mHolder;
    /** Events say an install or update of mItem's issue is under way. */
    private boolean mInstalling;
    /** This cell asked for the purchase, so it requests the install once it is purchased. */
    private boolean mPurchaseRequested;

    public FeaturedItemView(Context context) {
        super(context);
    }

    public FeaturedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds aItem and observes it. The two unnamed flags and isSmartPhone are not used by this
     * view.
     */
    public void setFeaturedItem(FeaturedItem aItem, FeaturedViewHolder aHolder, PageOrientation aOrientation,
            boolean showPublications, boolean aUnused, boolean isSmartPhone, boolean aUnused2) {
        // Only a change of item drops the old observer and resets the per-item flags, so rebinding
        // the same item keeps an install in progress on screen.
        if (mItem != aItem) {
            if (mItem != null) {
                mItem.removeFeaturedItemObserver(this);
            }
            mInstalling = false;
            mPurchaseRequested = false;
            // Hiding the bar lets updateState restart it as indeterminate with the preparing text,
            // instead of showing the previous item's percent.
            aHolder.mProgressBar.setVisibility(GONE);
        }
        mItem = aItem;
        mHolder = aHolder;
        // Added on every bind: cleanUp may have emptied the item's observers.
        aItem.addFeaturedItemObserver(this);

        aHolder.mPublication.setVisibility(showPublications ? VISIBLE : GONE);
        if (showPublications) {
            aHolder.mPublication.setText(aItem.getPublication());
        }
        aHolder.mTitle.setText(aItem.getTitle());
        ((TextView) findViewById(R.id.featured_details)).setText(details(aItem));
        // With no image URL for this orientation the cover is cleared, so a reused cell never
        // keeps another issue's cover.
        String url = aItem.getImageUrl(aOrientation);
        if (url != null) {
            AppStudioCore.getInstance().getImageDownloader().download(aHolder.mCover, new String[]{url});
        } else {
            aHolder.mCover.setImageDrawable(null);
        }
        aHolder.mPublication.setOnClickListener(publicationClickListener);
        aHolder.mAction.setOnClickListener(actionClickListener);
        aHolder.mCover.setOnClickListener(actionClickListener);
        aHolder.mDownload.setOnClickListener(deleteClickListener);
        aHolder.mUpdateIndicator.setOnClickListener(updateClickListener);
        aHolder.mFeaturedContainer.setOnLongClickListener(deleteLongClickListener);
        updateState();
    }

    /** Display price (or free), bundle size and published date, e.g. "Free · 11 kB · May 3, 2024". */
    private String details(FeaturedItem item) {
        List<String> parts = new ArrayList<String>();
        parts.add(item.getPrice());
        // Size and date are skipped when null, so separators appear only between present parts;
        // the price always comes first.
        if (item.getBundleSize() != null) {
            parts.add(Formatter.formatShortFileSize(getContext(), item.getBundleSize()));
        }
        if (item.getPublishedDate() != null) {
            parts.add(DateFormat.getDateInstance().format(item.getPublishedDate()));
        }
        return TextUtils.join(" · ", parts);
    }

    private boolean isDownloading() {
        // mInstalling covers installs this view requested or learned of through events, even when
        // the stored state holds another value.
        return mItem.getIssueState() == STATE_DOWNLOADING || mInstalling;
    }

    private boolean isInstalled() {
        // An installed issue that is being updated counts as downloading, not installed, so it
        // shows Cancel and progress instead of Read.
        return mItem.getIssueState() == STATE_INSTALLED && !isDownloading();
    }

    private boolean needsPurchase() {
        return mItem.getIssue().needsPurchase();
    }

    /**
     * Shows the action, indicators and progress views for the current issue state.
     */
    protected void updateState() {
        FeaturedViewHolder h = mHolder;
        boolean downloading = isDownloading();
        boolean installed = isInstalled();
        // Priority is downloading, then installed, then purchase, then download. performAction
        // tests in the same order, so a click always runs the action the label shows.
        if (downloading) {
            h.mAction.setText(R.string.cancel);
        } else if (installed) {
            h.mAction.setText(R.string.featured_read);
        } else if (needsPurchase()) {
            h.mAction.setText(mItem.getPrice());
        } else {
            h.mAction.setText(R.string.featured_download);
        }
        // Reset only when the bar is about to appear, so later calls do not overwrite a percent
        // already shown.
        if (downloading && h.mProgressBar.getVisibility() != VISIBLE) {
            h.mProgressBar.setIndeterminate(true);
            h.mProgressText.setText(R.string.featured_preparing);
        }
        h.mProgressBar.setVisibility(downloading ? VISIBLE : GONE);
        h.mProgressText.setVisibility(downloading ? VISIBLE : GONE);
        h.mDownload.setVisibility(installed ? VISIBLE : GONE);
        // The update indicator needs an issue that is both installed and modified; the delete
        // control shows for any installed issue.
        h.mUpdateIndicator.setVisibility(installed && mItem.getIssue().isModified() ? VISIBLE : GONE);
        h.mNewIndicator.setVisibility(mItem.featuredItemIsNew() ? VISIBLE : GONE);
    }

    /**
     * Runs the action shown: cancel, read, buy or download.
     */
    protected void performAction() {
        if (isDownloading()) {
            // Cleared before the cancel request so the cell falls back to the stored state. If
            // that still reads 1, the label stays Cancel.
            mInstalling = false;
            mItem.requestCancelInstall();
        } else if (isInstalled()) {
            markSeen();
            mItem.requestViewIssue();
        } else if (needsPurchase()) {
            // Remembered so that only this cell starts the install when a later ISSUE_PURCHASED
            // event arrives.
            mPurchaseRequested = true;
            mItem.requestPurchase();
        } else {
            markSeen();
            // Set before the request so the updateState below switches the label to Cancel without
            // waiting for progress.
            mInstalling = true;
            mItem.requestInstall();
        }
        updateState();
    }

    private void markSeen() {
        // Saves the last seen date only while the item counts as new, so repeated taps do not
        // rewrite it.
        if (mItem.featuredItemIsNew()) {
            mItem.saveLastSeenDate();
        }
    }

    protected void confirmDelete() {
        // Captured now so that a rebind while the dialog is open still deletes the item the user
        // was looking at.
        final FeaturedItem item = mItem;
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.featured_delete_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.requestDeleteIssue();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void notifyObserverAdded(FeaturedItemObserver other) {
        // Nothing to do: each view observes only the item it shows, and stops when rebound.
    }

    @Override
    public void notifyDownloadProgress(long bytesSoFar, long bytesExpected, boolean isDownload) {
        // The first progress report switches the cell into the downloading layout, whichever code
        // path started the install.
        if (!mInstalling) {
            mInstalling = true;
            updateState();
        }
        // Whole percent, computed in long before the cast: 512 of 2048 bytes gives 51200 / 2048 =
        // 25.
        int percent = (int) (bytesSoFar * 100 / bytesExpected);
        mHolder.mProgressBar.setIndeterminate(false);
        mHolder.mProgressBar.setMax(100);
        mHolder.mProgressBar.setProgress(percent);
        // The string takes the percent as its argument; isDownload picks the downloading or
        // installing wording.
        mHolder.mProgressText.setText(getContext().getString(
                isDownload ? R.string.featured_downloading : R.string.featured_installing, percent));
    }

    @Override
    public void notifyDownloadProgressIndeterminate() {
        if (!mInstalling) {
            mInstalling = true;
            updateState();
        }
        mHolder.mProgressBar.setIndeterminate(true);
        mHolder.mProgressText.setText(R.string.featured_preparing);
    }

    @Override
    public void notifyStateUpdated(Event aEvent) {
        if (aEvent.isType("ISSUE_INSTALL_REQUEST")) {
            mInstalling = true;
        } else if (aEvent.isType("ISSUE_INSTALL_COMPLETE") || aEvent.isType("ISSUE_INSTALL_ENDED")) {
            mInstalling = false;
        } else if (aEvent.isType("ISSUE_PURCHASED") && mPurchaseRequested) {
            mPurchaseRequested = false;
            mInstalling = true;
            mItem.requestInstall();
        }
        updateState();
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performAction();
        }
    };

    /** The publication's name (featured grid) opens that publication's issue manager. */
    private View.OnClickListener publicationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mItem.requestViewStore();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmDelete();
        }
    };

    private View.OnLongClickListener deleteLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Consumes the long click only for installed issues; otherwise it returns false so the
            // container's normal handling continues.
            if (isInstalled()) {
                confirmDelete();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks the cell as installing at once, so the update shows Cancel and progress before
            // any event arrives.
            mInstalling = true;
            mItem.requestUpdateIssue();
            updateState();
        }
    };
}
