/*
 * Full-screen page browser for one issue: a ViewPager of page previews is kept in step with a
 * horizontal filmstrip of thumbnails. `onCreate` reads the issue and page identifiers from the
 * intent, loads the pages of the opened page's orientation variation, and reverses them for
 * right-to-left issues. It then finds the start position and builds both views. `pageList`,
 * `currentPosition` and `sectionStartList` are shared by the two adapters, so `initializeView`
 * must run after they are set; it runs again after every configuration change. On non-smartphones,
 * a pinch-out returns the shown page's identifier as the activity result and closes the screen.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.viewpager.widget.ViewPager;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.ColorUtils;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.QASOrientationUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScrubberViewActivity extends AppStudioActivity {
    /**
     * Both extras are read in `onCreate`; the page identifier chooses the orientation variation
     * and the start position.
     */
    public static final String EXTRA_KEY_PAGE_ID = "com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.PAGE_ID";
    public static final String EXTRA_KEY_ISSUE_IDENTIFIER = "com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.issue_id";
    private static final String TAG = "ScrubberViewActivity";

    /**
     * Pages in display order (already reversed for right-to-left). The same list instance is
     * handed to both adapters, and it is replaced when the configuration changes.
     */
    private List<Page> pageList;
    private ViewPager viewPager;
    private ScaleListener scaleListener;

    protected Issue currentIssue;
    private int pagesCount;
    /**
     * Index into `pageList` of the shown page. The pager updates it on selection, and the
     * filmstrip reads it to highlight the matching thumbnail.
     */
    private int currentPosition;
    private SQLiteDatabase db;

    /**
     * Positions where a new section title begins. Whether it is empty decides if section strips
     * and titles are shown at all.
     */
    private List<Integer> sectionStartList;
    RecyclerView filmstripView;

    /**
     * Fires when the system auto-rotate setting changes, and re-applies the orientation rule for
     * the page now shown.
     */
    private ContentObserver deviceOrientationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            QASOrientationUtility.updateOrientationForDevice(ScrubberViewActivity.this, selfChange, pageList.get(currentPosition), db);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //inject content view
        setContentView(R.layout.scrubber_view_page);

        // Getting the data through intent
        Intent intent = getIntent();
        String issueId = intent.getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);
        String pageId = intent.getStringExtra(EXTRA_KEY_PAGE_ID);

        // Extracting the db
        db = AppStudioCore.getInstance().getReadableDatabase();
        currentIssue = Issue.issueForIdentifier(db, issueId, true);

        // Setting orientation
        Page currentPage = Page.pageForIdentifier(db, pageId);
        // Orientation is applied for the opened page before the page list is loaded.
        QASOrientationUtility.setProperOrientation(this, currentPage, db);

        // The list holds only the variation that matches the opened page's orientation. The third
        // check matches the landscape code again and loads the same list.
        int pageOrientation = currentPage.getOrientation().getCode();
        if (pageOrientation == PageOrientation.LANDSCAPE.getCode()) {
            pageList = currentIssue.getPagesForVariation(db, PageOrientation.LANDSCAPE);
        }

        if (pageOrientation == PageOrientation.PORTRAIT.getCode()) {
            pageList = currentIssue.getPagesForVariation(db, PageOrientation.PORTRAIT);
        }

        if (pageOrientation == PageOrientation.LANDSCAPE.getCode()) {
            pageList = currentIssue.getPagesForVariation(db, currentPage.getOrientation());
        }

        // Reversal happens before the position lookup, so the index refers to the displayed order.
        if (Constants.RIGHT_TO_LEFT.equals(currentIssue.getDirection())) {
            Collections.reverse(pageList);
        }

        // The page is looked up again by identifier, and its index is found with the list's
        // equality check.
        currentPosition = pageList.indexOf(Page.pageForIdentifier(db, pageId));
        // `initializeView` relies on `pageList` and `currentPosition`, and `configActionBar` on
        // `currentIssue`, so these calls must follow the loading above.
        initializeView();
        configActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is re-applied for the shown page on every resume, not only on create.
        QASOrientationUtility.setProperOrientation(this, pageList.get(currentPosition), db);
        // The observer is registered only in sensor mode, and `onPause` unregisters it under the
        // same check, so the two calls stay paired.
        if (AppStudioCore.getInstance().isSensor()) {
            getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                    deviceOrientationObserver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppStudioCore.getInstance().isSensor()) {
            getContentResolver().unregisterContentObserver(deviceOrientationObserver);
            // While paused in sensor mode, the screen is locked to the sensor variant of its
            // current orientation, so it may flip 180 degrees but not switch between portrait and
            // landscape.
            if (getOrientation() == PageOrientation.LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

    }

    public void configActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(currentIssue.getTitle());
            // The subtitle is shown only when the app carries more than one issue.
            if (!Constants.SINGLE_ISSUE_APP) {
                actionBar.setSubtitle(currentIssue.getSubtitle());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            finish();
        }
        // True is returned for every item, so no menu item is ever passed on to the parent.
        return true;
    }

    /**
     * Returns the page's section after a lazy refresh from the database. The result is null for a
     * null page or a page without a section. If the refresh throws, the stack trace is printed and
     * the section is returned unrefreshed.
     */
    public Section getPageSection(Page page) {
        Section pageSection = null;
        if (page != null) {
            pageSection = page.getSection();
            try {
                if (pageSection != null) {
                        pageSection.refreshIfLazy(db);
                }
            } catch (DatabaseException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return pageSection;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The shown page is mapped to its variation in the new orientation; if that lookup fails,
        // the old page is kept. The list is then reloaded, reversed for right-to-left, and the
        // position is found again by identifier, or is the first page when the list lacks it.
        Page shownPage = pageList.get(currentPosition);
        try {
            shownPage = shownPage.getPageForVariation(db, getOrientation());
        } catch (Exception e) {
            e.printStackTrace();
        }
        pageList = currentIssue.getPagesForVariation(db, getOrientation());
        if (Constants.RIGHT_TO_LEFT.equals(currentIssue.getDirection())) {
            Collections.reverse(pageList);
        }
        // For example, if the shown portrait page maps to a landscape page at index 2, the
        // position becomes 2; if the list has no match, indexOf gives -1 and the clamp makes it 0.
        currentPosition = Math.max(0, pageList.indexOf(Page.pageForIdentifier(db, shownPage.getIdentifier())));
        // Rebuilds the section starts and installs new pager and filmstrip adapters over the
        // reloaded list.
        initializeView();

    }

    public void initializeView() {
        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Rebuilt on each call, because the page list may have changed with the orientation.
        sectionStartList = new ArrayList<Integer>();
        pagesCount = pageList.size();
        String prevSectionTitle = null;
        // A start is recorded where a page's section title differs (ignoring case) from the last
        // section seen; pages without a section are skipped. For example, sections A, a, none, B,
        // B give starts [0, 3].
        for (int i = 0; i < pagesCount; i++) {
            Page currentPage = pageList.get(i);
            Section pageSection = getPageSection(currentPage);
            if (pageSection != null) {
                if (prevSectionTitle == null || (prevSectionTitle != null && !prevSectionTitle.equalsIgnoreCase(pageSection.getTitle()))) {
                    prevSectionTitle = pageSection.getTitle();
                    sectionStartList.add(i);
                }

            }
        }
        viewPager = (ViewPager) findViewById(R.id.scrubber_view_pager);
        ScrubberViewPagerAdapter pagerAdapter = new ScrubberViewPagerAdapter(getSupportFragmentManager(), pageList);
        viewPager.setAdapter(pagerAdapter);
        // The item is set after the adapter is attached, because the pager has no items before
        // that.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The filmstrip follows the pager: it scrolls to the thumbnail, and the full
                // rebind refreshes the highlight alpha, which reads `currentPosition` when each
                // row is bound.
                filmstripView.scrollToPosition(position);
                RecyclerView.Adapter adapter = filmstripView.getAdapter();
                adapter.notifyDataSetChanged();
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The orientation rule is applied only once a swipe has settled, not at each
                // intermediate page.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    QASOrientationUtility.setProperOrientation(ScrubberViewActivity.this,
                            pageList.get(currentPosition), db);
                }

            }
        });

        scaleListener = new ScaleListener();
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(viewPager.getContext(), scaleListener);
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pinch detection runs only on non-smartphones. Returning false leaves the event
                // to the ViewPager, so swipes still work.
                if (!AppStudioCore.getInstance().isSmartPhone()) {
                    scaleGestureDetector.onTouchEvent(event);
                }
                return false;
            }
        });
        filmstripView = findViewById(R.id.scrubber_flimstrip_recycler_view);
        // Any fling listener is cleared first, because a SnapHelper cannot attach to a
        // RecyclerView that already has one, and this method runs again on the same view after a
        // configuration change.
        filmstripView.setOnFlingListener(null);
        SnapHelper snapHelper= new LinearSnapHelper();
        snapHelper.attachToRecyclerView(filmstripView);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        filmstripView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        filmstripView.setLayoutManager(layoutManager);

        // specify an adapter
        ScrubberFilmstripRecyclerViewAdapter filmstripAdapter = new ScrubberFilmstripRecyclerViewAdapter(pageList);
        filmstripView.setAdapter(filmstripAdapter);
        filmstripView.scrollToPosition(currentPosition);
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // The factor is clamped to 0.1–5, but only values above 1 act. A pinch-out of 1.2
            // returns the page, while a pinch-in of 0.8 is ignored and returns false.
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            if (scaleFactor > 1) {
                //zoomed in
                Page currentPage = pageList.get(viewPager.getCurrentItem());
                setActivityResult(currentPage.getIdentifier());
                // `setActivityResult` has already called `finish`, so this transition applies to
                // the closing of this screen.
                overridePendingTransition(R.anim.zoom_exit, R.anim.zoom_exit);
                return true;
            }
            return false;
        }
    }

    public ScaleListener getScaleListener() {
        return scaleListener;
    }

    /**
     * Hands the page identifier back to the caller under `PageViewActivity`'s extra key with
     * RESULT_OK, then closes this screen.
     */
    public void setActivityResult(String pageIdentifier) {
        Intent returnDataIn = new Intent();
        returnDataIn.putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, pageIdentifier);
        setResult(Activity.RESULT_OK, returnDataIn);
        finish();
    }

    /**
     * A state-saving pager adapter: fragments for pages out of view may be destroyed and recreated
     * later through `getItem`.
     */
    public class ScrubberViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<Page> mPageList;
        private SQLiteDatabase db;

        public ScrubberViewPagerAdapter(FragmentManager fragmentManager,
                                        List<Page> pages) {
            super(fragmentManager);
            this.mPageList = pages;
            db = AppStudioCore.getInstance().getReadableDatabase();
        }

        @Override
        public Fragment getItem(int i) {
            Page currentPage = mPageList.get(i);
            Fragment fragment = null;
            // The same rule as the filmstrip: section titles appear only if at least one section
            // start was found.
            boolean displaySectionTitle = sectionStartList.size() > 0 ? true : false;
            try {
                // Looking up the preview path can throw database or field errors; these are
                // printed and handled by the fallback below.
                fragment = SingleScrubberFragment.newInstance(currentPage.getIdentifier(), currentPage.getPreviewPath(getBaseContext(), db), displaySectionTitle);
            } catch (DatabaseException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            // Without its preview path the page still gets a fragment, with an empty image.
            if (fragment == null) {
                fragment = SingleScrubberFragment.newInstance(currentPage.getIdentifier(), null, displaySectionTitle);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mPageList.size();
        }
    }

    /**
     * Thumbnail strip over the same pages as the pager. Each row shows the preview, the first
     * content title and, when sections exist, a colour strip that carries the section title on
     * that section's first page.
     */
    public class ScrubberFilmstripRecyclerViewAdapter extends RecyclerView.Adapter<ScrubberFilmstripRecyclerViewAdapter.DataObjectHolder> {

        private List<Page> mPageList;

        public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView mThumbnailImage;
            private ImageView mFilmStripBackground;
            private TextView mArticleTitle;
            private TextView mSectionColorView;

            public DataObjectHolder(View itemView) {
                super(itemView);
                mFilmStripBackground = itemView.findViewById(R.id.scrubber_image_view_background);
                mThumbnailImage = itemView.findViewById(R.id.scrubber_image_view);
                mArticleTitle = itemView.findViewById(R.id.article_text);
                mSectionColorView = itemView.findViewById(R.id.section_color_view);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // A tap moves the pager to that page; the pager's selection listener then updates
                // `currentPosition` and the highlight.
                viewPager.setCurrentItem(getAdapterPosition());
            }
        }

        public ScrubberFilmstripRecyclerViewAdapter(List<Page> pages) {
            mPageList = pages;
        }

        @Override
        public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scrubber_filmstrip_view, parent, false);
            //Override the width of the view based on the no. of pages, as we cannot use RecyclerView width to its full potential with LinerLayoutManager.
            int recyclerViewEstimatedWidth = mPageList.size() * (int) getResources().getDimension(R.dimen.scrubber_filmstrip_width);
            int deviceWidth = AppStudioCore.getInstance().getDeviceWidth();
            if (recyclerViewEstimatedWidth < deviceWidth) {
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(deviceWidth / mPageList.size(), RelativeLayout.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParam);
            }
            return new DataObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(DataObjectHolder holder, int position) {
            Page currentPage = mPageList.get(position);
            // The shown page is drawn fully opaque and every other thumbnail at half opacity.
            if (currentPosition == position) {
                holder.mThumbnailImage.setAlpha(1.0f);
            } else {
                holder.mThumbnailImage.setAlpha(0.5f);
            }
            try {
                // If the preview file cannot be decoded, `decodeFile` returns null and the image
                // view is left empty.
                Bitmap thumbnail = BitmapFactory.decodeFile(currentPage.getPreviewPath(getBaseContext(), db));
                holder.mThumbnailImage.setImageBitmap(thumbnail);
                String contentTitle = currentPage.getFirstContentTitle(db);
                // No title is shown in single-issue apps, or when the title is empty or equals the
                // default article name; otherwise it is rendered from HTML.
                if (Constants.SINGLE_ISSUE_APP || contentTitle.equals("") || contentTitle.equals(getString(R.string.default_article_name))) {
                    holder.mArticleTitle.setText("");
                } else {
                    holder.mArticleTitle.setText(Html.fromHtml(contentTitle));
                }
                boolean shouldDisplaySectionTitle = sectionStartList.size() > 0 ? true : false;
                if (shouldDisplaySectionTitle) {
                    holder.mSectionColorView.setVisibility(View.VISIBLE);
                    Section pageSection = getPageSection(currentPage);
                    // The strip falls back to black when the page has no section, no colour code,
                    // or a colour lookup that yields null.
                    String colourCode = pageSection != null ? pageSection.getColour() : null;
                    Integer colourNumber = colourCode != null ? ColorUtils.getColorValue(colourCode) : null;
                    colourNumber = colourNumber != null ? colourNumber : Color.BLACK;
                    holder.mSectionColorView.setBackgroundColor(colourNumber);
                    // The title appears only on a section's first page, in the complement of the
                    // strip colour so it stays readable; other pages get an empty strip of the
                    // same colour.
                    String sectionTitle = sectionStartList.contains(position) ? pageSection.getTitle() : null;
                    if (sectionTitle != null) {
                        Integer textColour = ColorUtils.getComplementColor(colourNumber);
                        holder.mSectionColorView.setText(sectionTitle);
                        holder.mSectionColorView.setTextColor(textColour);
                    } else {
                        holder.mSectionColorView.setText("");
                    }
                } else {
                    // With no sections anywhere, the strip is hidden and the background is
                    // shortened to the height used without sections, keeping its width.
                    holder.mSectionColorView.setVisibility(View.GONE);
                    //Adjust the filmstrip background height accordingly if the section title is not displayed.
                    RelativeLayout.LayoutParams existingLayoutParam = (RelativeLayout.LayoutParams) holder.mFilmStripBackground.getLayoutParams();
                    holder.mFilmStripBackground.setLayoutParams(new RelativeLayout.LayoutParams(existingLayoutParam.width, (int) getResources().getDimension(R.dimen.scrubber_filmstrip_background_height_without_section)));
                }
            } catch (DatabaseException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mPageList.size();
        }
    }
}
