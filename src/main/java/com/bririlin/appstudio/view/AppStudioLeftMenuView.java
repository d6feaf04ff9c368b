/*
 * Builds and drives the contents of the left drawer menu. After inflation it looks up each
 * section, hides sections according to the app flags (single-issue, multi-publication, bookmark,
 * note and login), attaches click listeners, and narrows the drawer on portrait phones.
 * refreshMenuView fills or hides the current-reading, account and browse rows. Every section click
 * except the privacy link first asks the listener to close the drawer, then posts the navigation
 * after CLOSE_DRAWER_ANIMATION_TIME. highlightActiveItem records the current page index, which the
 * open methods use to skip opening the page already shown.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.TabletNoteActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.theme.ThemedLinearLayout;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.util.PublicationInfo;
import com.bririlin.appstudio.util.QASUtility;
import com.bririlin.appstudio.util.subscription.AccountManager;

/**
 * View in the left drawer
 *
 */
public class AppStudioLeftMenuView extends ThemedLinearLayout {

	/**
	 * Intent extra key for a publication config id: openLibrary passes the StoreActivity's id, and
	 * openPublication passes the id tagged on the browse row.
	 */
	public static final String EXTRA_KEY_CONFIG_ID = "EXTRA_KEY_CONFIG_ID";
	/**
	 * Delay in milliseconds between asking the drawer to close and starting the target screen,
	 * used by every postDelayed call below.
	 */
	public static final int CLOSE_DRAWER_ANIMATION_TIME = 500;

	protected TextView mAccountTextView;
	private RelativeLayout mCurrentReadingSection;
	private RelativeLayout mBrowseSection;
	private RelativeLayout mFeaturedSection;
	private RelativeLayout mStoreSection;
	private RelativeLayout mBookmarkSection;
	private RelativeLayout mNoteSection;
	private RelativeLayout mLibrarySection;
	/**
	 * Section index recorded by highlightActiveItem (1 store, 2 bookmark, 3 note, 4 library, 5
	 * featured). It defaults to 0, so no open method skips navigation until an index is set.
	 */
	private int mCurrentPageIndex;
	/**
	 * closeLeftMenu checks this for null, but openPageView and openPublication call it directly,
	 * so it must be set before the current-reading or browse rows can be clicked.
	 */
	protected OnCloseLeftMenuListener mCloseMenuListener;
	private String mImageUrl;
	
	protected View.OnClickListener featuredClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openFeaturedPage();
		}
	};
	
	protected View.OnClickListener storeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openStore();
		}
	};

	protected View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openBookmark();
		}
	};

	protected View.OnClickListener noteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openNote();
		}
	};
	
	protected View.OnClickListener libraryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openLibrary();
		}
	};
	
	protected View.OnClickListener accountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openAccount();
		}
	};

	protected View.OnClickListener settingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSetting();
		}
	};

	protected View.OnClickListener privacyPolicyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			QASUtility.showLink(getContext(), getResources().getString(R.string.privacy_link));
			if(AppStudioGATracker.isGAEnabled() == true)
			{
				AppStudioCore.getInstance().getGATracker().trackPrivacyPage();
			}
		}
	};
	
	protected View.OnClickListener currentReadingClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag is the issue identifier String stored by initializeCurrentReading, so the
			// cast depends on that method having filled the row.
			openPageView((String) v.getTag());
		}
	};	
	
	protected View.OnClickListener currentPublicationClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			// The tag is the boxed long publication id stored by initializeBrowse, so the cast
			// depends on that method having filled the row.
			openPublication((Long) v.getTag());
		}
	};	
	
	public AppStudioLeftMenuView(final Context context) {
		super(context);
	}

	public AppStudioLeftMenuView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public AppStudioLeftMenuView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// While an image URL is held, the download into current_issue_image is requested again on
		// every window focus change, both gaining and losing focus.
		if (mImageUrl != null)
		{
			final FeaturedItemImageView view = (FeaturedItemImageView) findViewById(R.id.current_issue_image);
			AppStudioCore.getInstance().getImageDownloader().download(view, new String[]{mImageUrl});
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children declared in XML exist only after inflation finishes, so every findViewById
		// lookup in initializeView must run from here or later.
		initializeView();
	}

	public void initializeView() {
		mCurrentReadingSection = (RelativeLayout) findViewById(R.id.current_reading_section);
		mBrowseSection = (RelativeLayout) findViewById(R.id.browse_section);
		mFeaturedSection= (RelativeLayout) findViewById(R.id.featured_section);
		mStoreSection = (RelativeLayout) findViewById(R.id.store_section);
		mBookmarkSection = (RelativeLayout) findViewById(R.id.bookmark_section);
		mNoteSection = (RelativeLayout) findViewById(R.id.note_section);
		mLibrarySection = (RelativeLayout) findViewById(R.id.library_section);
		
		final RelativeLayout accountSection = (RelativeLayout) findViewById(R.id.account_section);
		final RelativeLayout settingSection = (RelativeLayout) findViewById(R.id.setting_section);
		mAccountTextView = (TextView) findViewById(R.id.account_text);
		// Middle truncation keeps both ends of the account text visible, so the log-out label
		// appended after a long email is not cut off.
		mAccountTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

		final RelativeLayout privacyPolicySection = (RelativeLayout) findViewById(R.id.privacy_policy_section);

		final AppStudioCore instance = AppStudioCore.getInstance();

		//Hide both by default controlling by multi pub issue apps
		mBrowseSection.setVisibility(GONE); 
		mFeaturedSection.setVisibility(GONE);  
		
		// Single-issue apps hide current reading, store, library and three dividers.
		// Multi-publication apps show featured and browse, hide store, and show library only
		// inside StoreActivity. When neither applies, store and library keep their layout
		// visibility while featured and browse stay hidden from the lines above.
		if (Constants.SINGLE_ISSUE_APP)
		{
			mCurrentReadingSection.setVisibility(GONE);
			mStoreSection.setVisibility(GONE);
			mLibrarySection.setVisibility(GONE);
			
			//hide divider
			View divider = findViewById(R.id.store_divider);
			divider.setVisibility(GONE);
			
			divider = findViewById(R.id.browse_divider);
			divider.setVisibility(GONE);

			divider = findViewById(R.id.notes_divider);
			divider.setVisibility(GONE);
		}
		else if (instance.enabledMultiPub())
		{
			if (getContext() instanceof StoreActivity)
			{
				mLibrarySection.setVisibility(VISIBLE);
				View divider = findViewById(R.id.notes_divider);
				divider.setVisibility(VISIBLE);
			}
			else
			{
				mLibrarySection.setVisibility(GONE);
				View divider = findViewById(R.id.notes_divider);
				divider.setVisibility(GONE);
			}
			
			mFeaturedSection.setVisibility(VISIBLE);
			mStoreSection.setVisibility(GONE);  
			mBrowseSection.setVisibility(VISIBLE);
			
		}
			
		
		// The bookmark, note and login checks run after the layout branch and only ever hide, so
		// they override any VISIBLE set above.
		if (Constants.SINGLE_ISSUE_APP || !isBookmarkEnabled())
		{
			mBookmarkSection.setVisibility(GONE);
			View divider = findViewById(R.id.bookmark_divider);
			divider.setVisibility(GONE);
		}
		
		// notes_divider is also set by the multi-publication branch. This later check can hide it
		// again even when the library branch made it visible, so the order of these blocks decides
		// the result.
		if (Constants.SINGLE_ISSUE_APP || !isNoteEnabled())
		{
			mNoteSection.setVisibility(GONE);
			View divider = findViewById(R.id.notes_divider);
			divider.setVisibility(GONE);
		}

		if (Constants.SINGLE_ISSUE_APP || !isLoginEnabled())
		{
			accountSection.setVisibility(GONE);
			View divider = findViewById(R.id.account_divider);
			divider.setVisibility(GONE);
		}

		mFeaturedSection.setOnClickListener(featuredClickListener);
		mStoreSection.setOnClickListener(storeClickListener);
		mBookmarkSection.setOnClickListener(bookmarkClickListener);
		mNoteSection.setOnClickListener(noteClickListener);
		mLibrarySection.setOnClickListener(libraryClickListener);
		accountSection.setOnClickListener(accountClickListener);
		settingSection.setOnClickListener(settingClickListener);
		privacyPolicySection.setOnClickListener(privacyPolicyClickListener);
		configureWidth();
	}

	public boolean isLoginEnabled()
	{
		// Login is offered if either the app is an App Studio app or standard subscriptions are
		// enabled.
		return AppStudioCore.getInstance().isAppStudioApp() || Constants.ENABLE_STANDARD_SUBSCRIPTION;
	}
	public void configureWidth() {
		final AppStudioCore instance = AppStudioCore.getInstance();

		// Only portrait phones are resized. The width is 80% of the device width truncated to int:
		// for example 1080 gives 864 and 1079 gives 863.2, which becomes 863. Tablets and
		// landscape keep their layout width.
		if (instance.isSmartPhone() && isPortrait()) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			int width = (int) (instance.getDeviceWidth() * 0.8);
			lp.width = width;
			setLayoutParams(lp);
		}
	}
	
	public boolean isBookmarkEnabled() {
		return Constants.ENABLE_BOOKMARK;
	}
	
	public boolean isNoteEnabled() {
		return Constants.ENABLE_TABLET_NOTE;
	}

	protected boolean isPortrait() {
		// The Android configuration orientation is mapped through PageOrientation and compared
		// against PORTRAIT.
		return PageOrientation.getPageOrientation(getResources().getConfiguration().orientation) == PageOrientation.PORTRAIT;
	}

	/**
	 * Each of the three steps either fills its row with current data or hides it, so this can be
	 * called repeatedly, for example after login state changes.
	 */
	public void refreshMenuView(PageOrientation orientation) {
		initializeCurrentReading(orientation);
		initializeAccount();
		initializeBrowse();
	}
	
	public void initializeCurrentReading(PageOrientation orientation)
	{
		// The row is shown only when the static core flag allows it and a last-viewed issue is
		// available; otherwise it is hidden.
		if(AppStudioCore.mShouldCurrentlyReadingVisible == true)
		{
			Issue lastIssue = AppStudioCore.getInstance().getApplicationConfigManager().getAvailableLastViewedIssue(getContext());
			if (lastIssue != null)
			{
				mCurrentReadingSection.setVisibility(View.VISIBLE);
				// The label is the currently-reading string, a space, then the issue title, kept
				// to a single line. The issue identifier goes in the tag for
				// currentReadingClickListener.
				SpannableString currentlyReadingText = new SpannableString(getResources().getString(R.string.currently_reading));
				SpannableString currentIssueName = new SpannableString(" " + lastIssue.getTitle());
	
				final TextView currentReadingTextView = (TextView)findViewById(R.id.current_reading_text);
				currentReadingTextView.setText(TextUtils.concat(currentlyReadingText, currentIssueName));
				currentReadingTextView.setSingleLine();
				mCurrentReadingSection.setOnClickListener(currentReadingClickListener);
				mCurrentReadingSection.setTag(lastIssue.getIdentifier());
			}
			else 
			{
				dismissCurrentReadingSection();
			}
		}
		else 
		{
			dismissCurrentReadingSection();
		}
	}
	
	
	public void initializeBrowse()
	{
		AppStudioCore instance = AppStudioCore.getInstance();
		if (instance.enabledMultiPub())
		{
			// The row mirrors the current-reading row: the browse string, a space and the
			// publication display name, with the publication id stored in the tag for
			// currentPublicationClickListener.
			PublicationInfo lastViewedPublicationInfo =	instance.getApplicationConfigManager().getLastViewedPublicationInfo();
			if (lastViewedPublicationInfo != null)
			{
				mBrowseSection.setVisibility(View.VISIBLE);
				SpannableString browseText = new SpannableString(getResources().getString(R.string.browse));
				SpannableString publicationName = new SpannableString(" " + lastViewedPublicationInfo.displayName);
	
				final TextView browseTextView = (TextView)findViewById(R.id.browse_text);
				browseTextView.setText(TextUtils.concat(browseText, publicationName));
				mBrowseSection.setOnClickListener(currentPublicationClickListener);
				mBrowseSection.setTag(lastViewedPublicationInfo.id);
			}
			else 
			{
				mBrowseSection.setVisibility(View.GONE);
			}
		}
		else 
		{
			mBrowseSection.setVisibility(View.GONE);
		}		
	}
	
	
	public void initializeAccount()
	{
		AccountManager accountManager = AppStudioCore.getInstance().getAccountManager();
		// When logged in, the row shows the account email, three spaces, then the log-out label
		// colored by a span. When logged out, it shows only the log-in label.
		if (accountManager.isLogin())
		{
			Spannable logOutText = new SpannableString(getResources().getString(R.string.log_out));
			// The color span covers index 0 through the full length of the log-out text only, so
			// the concatenated email keeps its default color.
			logOutText.setSpan(new ForegroundColorSpan(Color.parseColor("#42C0FB")), 0,logOutText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			final SpannableString accountText = new SpannableString(accountManager.getAccountEmail() + "   ");
			mAccountTextView.setText(TextUtils.concat(accountText, logOutText));
		}
		else 
		{
			final SpannableString accountText = new SpannableString(getResources().getString(R.string.log_in));
			mAccountTextView.setText(accountText);
		}
	}
	
	public void dismissCurrentReadingSection()
	{
		mCurrentReadingSection.setVisibility(View.GONE);
	}
	
	public void openFeaturedPage() {
		closeLeftMenu();
		
		// The drawer closes first, so clicking the already-active featured item (index 5) just
		// closes the menu without restarting the screen.
		if(mCurrentPageIndex == 5)
		{
			return;
		}
		
		// Posting with the delay lets the drawer close animation finish before the new activity
		// appears. REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
		// one.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getContext(), FeaturedManagerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}
	
	public void openStore() {
		closeLeftMenu();
		
		if(mCurrentPageIndex == 1)
		{
			return;
		}
				
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// The store screen class comes from the core, and the same lookup is used by
				// openPublication.
				Class issueManagerActivityClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
				Intent intent = new Intent(getContext(), issueManagerActivityClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	public void openBookmark() {
		closeLeftMenu();
		
		if(mCurrentPageIndex == 2)
		{
			return;
		}
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getContext(), AppStudioCore.getInstance().getBookmarkActivityClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				startTransitionAnimation();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	public void openNote() {
		closeLeftMenu();
		
		if(mCurrentPageIndex == 3)
		{
			return;
		}
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getContext(), TabletNoteActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				startTransitionAnimation();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}
	
	public void openLibrary() {
		closeLeftMenu();
		
		if(mCurrentPageIndex == 4)
		{
			return;
		}
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getContext(), DownloadedActivity.class);
				if (AppStudioCore.getInstance().enabledMultiPub())
				{
					// With multi-publication enabled, the hosting context must be a StoreActivity,
					// because its config id is read through this cast.
					intent.putExtra(EXTRA_KEY_CONFIG_ID, ((StoreActivity) getContext()).getApplicationConfigId());
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				startTransitionAnimation();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}
	
	public void openAccount() {
		closeLeftMenu();
		// Account and settings have no active-index check and always run after the delay; the
		// account screen itself is left to AccountManager.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				AccountManager accountManager = AppStudioCore.getInstance().getAccountManager();
				accountManager.openAccount(getContext());
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	public void openSetting() {
		closeLeftMenu();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// No intent flags are set here, so settings launches with the activity's default
				// launch mode.
				Intent intent = new Intent(getContext(), AppStudioCore.getInstance().getSettingsActivityClass());
				getContext().startActivity(intent);
				startTransitionAnimation();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	public void closeLeftMenu() {
		if (mCloseMenuListener != null) {
			mCloseMenuListener.notifyCloseLeftMenu();
		}
	}

	/**
	 * The fade transition applies to the hosting activity, so the context must be an Activity.
	 */
	public void startTransitionAnimation() {
		((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void openPageView(final String identifier)
	{
		// The page view is started through the core with the stored identifier. The issue-opened
		// event is sent to Google Analytics only from the acceleration callback, and only when
		// tracking is enabled.
		mCloseMenuListener.notifyCloseLeftMenu();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				AppStudioCore.getInstance().startPageViewActivity((Activity)getContext(), identifier, new PageProperties.AccelerationCallback() {
					@Override
					public void notifyAcceleration(boolean shouldAcceleration) {
						if(AppStudioGATracker.isGAEnabled())
						{
							AppStudioCore.getInstance().getGATracker().trackIssueOpenedEvent(identifier);
						}
					}
				});
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	public void openPublication(final long id)
	{	
		mCloseMenuListener.notifyCloseLeftMenu();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Class issueManagerActivityClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
				Intent intent = new Intent(getContext(), issueManagerActivityClass);
				intent.putExtra(EXTRA_KEY_CONFIG_ID, id);
				// Unlike the other navigations, this uses NEW_TASK rather than REORDER_TO_FRONT
				// and passes the chosen publication id as an extra.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}
	
	public void highlightActiveItem(int index)
	{
		// The index is stored before the color check, so navigation skipping still works even when
		// the theme supplies no highlight color.
		mCurrentPageIndex = index;
		// theme color for the highlighted item background
		final int selectedColor = ThemeManager.getColorInt(9);
		// A zero color is treated as no theme color, and nothing is painted.
		if (selectedColor == 0) {
			return;
		}
		switch(index)
		{
			case 1:
			//store
				final ImageView storeImageView = (ImageView) findViewById(R.id.store_image);
				final TextView storeTextView = (TextView) findViewById(R.id.store_text);
				setPressedState(storeImageView, storeTextView);
				mStoreSection.setBackgroundColor(selectedColor);
			break;
			case 2:
			//bookmark
			final ImageView bookmarkImageView = (ImageView) findViewById(R.id.bookmark_image);
			final TextView bookmarkTextView = (TextView) findViewById(R.id.bookmark_text);
			setPressedState(bookmarkImageView, bookmarkTextView);
			mBookmarkSection.setBackgroundColor(selectedColor);
			break;
			case 3:
			//note
			final ImageView noteImageView = (ImageView) findViewById(R.id.note_image);
			final TextView noteTextView = (TextView) findViewById(R.id.note_text);
			setPressedState(noteImageView, noteTextView);
			mNoteSection.setBackgroundColor(selectedColor);
			break;
			case 4:
			//library
			final ImageView libraryImageView = (ImageView) findViewById(R.id.library_image);
			final TextView libraryTextView = (TextView) findViewById(R.id.library_text);
			setPressedState(libraryImageView, libraryTextView);
			mLibrarySection.setBackgroundColor(selectedColor);
			// Case 4 continues into default, which only breaks. Any index outside 1 to 5 paints
			// nothing.
			default:
			break;
			case 5:
				//featured
				final ImageView featuredImageView = (ImageView) findViewById(R.id.featured_image);
				final TextView featuredTextView = (TextView) findViewById(R.id.featured_text);
				setPressedState(featuredImageView, featuredTextView);
				mFeaturedSection.setBackgroundColor(selectedColor);
		}
	}
	
	public void setPressedState(ImageView imageView, TextView textView) {
		// theme color for the highlighted item foreground
		final int color = ThemeManager.getColorInt(8);
		// A zero theme color leaves the text and icon unchanged; otherwise the same color sets the
		// text color and tints the icon.
		if (color != 0) {
			textView.setTextColor(color);
			imageView.setColorFilter(color);
		}
	}
	
	public void setOnCloseLeftMenuListener(OnCloseLeftMenuListener closeMenuListener) {
		mCloseMenuListener = closeMenuListener;
	}
}
