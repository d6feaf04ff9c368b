package com.bririlin.appstudio.view;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The child views of a featured_item cell, looked up once by FeaturedManagerAdapter.
 */
public class FeaturedViewHolder {
    TextView mPublication;
    TextView mTitle;
    TextView mAction;
    TextView mProgressText;
    FeaturedItemImageView mCover;
    ProgressBar mProgressBar;
    ImageView mDownload;
    ImageView mUpdateIndicator;
    ImageView mNewIndicator;
    ViewGroup mFeaturedContainer;
}
