/*
 * Wraps one Issue and its ApplicationConfig as a grid cell, exposing display values and sending
 * user actions as named events through the app's EventCentre. Observers are held weakly and fed by
 * three listeners. Progress events become determinate or indeterminate progress callbacks.
 * Install-process events become state updates, and so do state-change events, the latter only
 * after the issue is re-read from the readable database. Adding an observer attaches the listeners
 * once, and cleanUp or unregisterListeners detaches all three. A per-publication last-seen
 * timestamp in shared preferences decides whether the item counts as new.
 */
package com.bririlin.appstudio.view;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.install.IssueEventListener;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;

import java.util.Date;
import java.util.WeakHashMap;

public class FeaturedItem implements AsymmetricItem {
    private static final String TAG = FeaturedItem.class.getSimpleName();
    
	/**
	 * Creates items through the Parcel constructor, which reads no fields, matching writeToParcel,
	 * which writes none.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FeaturedItem createFromParcel(Parcel in) {
            return new FeaturedItem(in);
        }

        public FeaturedItem[] newArray(int size) {
            return new FeaturedItem[size];
        }
    };
	
	protected Issue mIssue;
	/**
	 * Observers are weak keys, so an observer that is garbage collected drops out without explicit
	 * removal; the Void values are unused placeholders.
	 */
	protected WeakHashMap<FeaturedItemObserver, Void> mObservers = new WeakHashMap<FeaturedItemObserver, Void>();
	protected boolean mIsSelected;
	/**
	 * Guards registerListeners so that adding more observers does not register the same listeners
	 * again; unregisterListeners resets it.
	 */
	protected boolean mRegisteredListeners;
	protected ApplicationConfig mConfig;
	
	public FeaturedItem(Parcel in) {
	}
	
	public FeaturedItem(Issue aIssue, ApplicationConfig aConfig){
		mIssue = aIssue;
		mConfig = aConfig;
		// The state-change listener is attached from construction on, before any observer exists,
		// so the issue is re-read on these events even while nothing is watching.
		AppStudioCore.getEventCentre().registerEventListener(issueStateChangeListener,
				"ISSUE_INSTALL_START",
				"ISSUE_INSTALL_COMPLETE",
				"ISSUE_INSTALL_ENDED",
				"ISSUE_SAVED",
				"ISSUE_PURCHASED"
		);
	}
	
	/**
	 * Drops every observer and detaches all listeners; the adapter calls this when it removes or
	 * clears the item.
	 */
	public void cleanUp() {
		mObservers.clear();
		unregisterListeners();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}

	/**
	 * The grid id is the hash of the identifier string, so equal identifiers always give equal
	 * ids.
	 */
	public long getItemId() {
		return mIssue.identifier.hashCode();
	}
	
	public String getItemIdentifier() {
		return mIssue.getIdentifier();
	}
	
	/**
	 * Each existing observer is told about the newcomer before it is added, so the new observer is
	 * not notified of its own arrival.
	 */
	public void addFeaturedItemObserver(FeaturedItemObserver aObserver) {
		for (FeaturedItemObserver observer : mObservers.keySet()) {
			observer.notifyObserverAdded(aObserver);
		}
		mObservers.put(aObserver, null);
		registerListeners();
	}
	
	/**
	 * Listeners stay registered after the last observer leaves; only unregisterListeners or
	 * cleanUp detaches them.
	 */
	public void removeFeaturedItemObserver(FeaturedItemObserver aObserver) {
		mObservers.remove(aObserver);
	}
	
	public void registerListeners() {
		if (!mRegisteredListeners) {
			mRegisteredListeners = true;
			EventCentre ec = AppStudioCore.getEventCentre();
			ec.registerEventListener(progressListener, "DOWNLOAD_PROGRESS", "UZIP_PROGRESS");
			ec.registerEventListener(installProcessListener, "ISSUE_INSTALL_REQUEST", "DOWNLOAD_ENDED", "DOWNLOAD_COMPLETE", "UZIP_COMPLETE");
			ec.registerEventListener(issueStateChangeListener, "ISSUE_INSTALL_START", "ISSUE_INSTALL_COMPLETE", "ISSUE_INSTALL_ENDED", "ISSUE_SAVED", "ISSUE_PURCHASED");
		}
	}
	
	public void unregisterListeners() {
		EventCentre ec = AppStudioCore.getEventCentre();
		ec.unregisterEventListener(progressListener);
		ec.unregisterEventListener(installProcessListener);
		ec.unregisterEventListener(issueStateChangeListener);
		mRegisteredListeners = false;
	}
	
	public String getPublication() {
		return mConfig.displayName;
	}
	
	/**
	 * Prefers the thumbnail for the requested orientation and falls back to the other one, so it
	 * returns null only when both are null; any non-portrait value tries landscape first.
	 */
	public String getImageUrl(PageOrientation aOrientation) {
		if (aOrientation == PageOrientation.PORTRAIT) {
			String img = mIssue.getPortraitThumbnailImageUrl();
			if (img == null) {
				img = mIssue.getLandscapeThumbnailImageUrl();
			}
			return img;
		}
		else {
			String img = mIssue.getLandscapeThumbnailImageUrl();
			if (img == null) {
				img = mIssue.getPortraitThumbnailImageUrl();
			}
			return img;
		}		
	}
	
	/**
	 * Same fallback order as getImageUrl, applied to the preview images.
	 */
	public String getImagePreviewUrl(PageOrientation aOrientation) {
		if (aOrientation == PageOrientation.PORTRAIT) {
			String img = mIssue.getPortraitPreviewImageUrl();
			if (img == null) {
				img = mIssue.getLandscapePreviewImageUrl();
			}
			return img;
		}
		else {
			String img = mIssue.getLandscapePreviewImageUrl();
			if (img == null) {
				img = mIssue.getPortraitPreviewImageUrl();
			}
			return img;
		}		
	}
	
	public String getTitle() {
		return mIssue.getTitle();
	}
	
	public String getSubTitle() {
		return mIssue.getSubtitle();
	}
	
	public Long getBundleSize() {
		return mIssue.getBundleSize();
	}
	
	public String getDescription() {
		return mIssue.getDescription();
	}

	public String getPrice() {
		return mIssue.getDisplayPrice();
	}
	
  public Date getPublishedDate() {
    return mIssue.getPublishedDate();
  }
  
	/**
	 * Unlike the other requests, the bundle also carries the purchase id.
	 */
	public void requestPurchase() {
		Bundle b = new Bundle();
    b.putString("ISSUE_ID", mIssue.identifier);
    b.putString("ISSUE_PURCHASE_ID", mIssue.purchaseId);
    AppStudioCore.getEventCentre().send("ISSUE_PURCHASE_REQUEST", b);
	}

	public void requestInstall() {
		sendEvent("ISSUE_INSTALL_REQUEST");
	}
	
	/**
	 * The cancel event is always sent; analytics tracking happens only when GA is enabled.
	 */
	public void requestCancelInstall() {
		sendEvent("ISSUE_INSTALL_CANCEL_REQUEST");
		if (AppStudioGATracker.isGAEnabled()) {
		  AppStudioCore.getInstance().getGATracker().trackDownloadCancelledEvent(mIssue);
		}
	}
	
	public void requestViewIssue() {
		sendEvent("ISSUE_VIEW_REQUEST");
	}

	public void requestUpdateIssue() {
		sendEvent("ISSUE_UPDATE_REQUEST");
	}
	
  /**
   * Carries the config row id instead of an issue id.
   */
  public void requestViewStore() {
    Bundle b = new Bundle();
    b.putLong("CONFIG_ID", mConfig._id);
    AppStudioCore.getEventCentre().send("STORE_VIEW_REQUEST", b);
  }

	
	/**
	 * Shared payload for issue-scoped requests: a bundle holding only the identifier under
	 * ISSUE_ID.
	 */
	private void sendEvent(String aEventName) {
		Bundle b = new Bundle();
		b.putString("ISSUE_ID", mIssue.identifier);
		AppStudioCore.getEventCentre().send(aEventName, b);
	}
	
	public void requestDeleteIssue() {
		Bundle b = new Bundle();
		b.putString("ISSUE_ID", mIssue.getIdentifier());
		AppStudioCore.getEventCentre().send("ISSUE_DELETE_REQUEST", b);
	}
	
	public int getIssueState() {
		return mIssue.getIssueState();
	}
	
  /**
   * Re-reads issue and config from the database; any Throwable is logged and swallowed, so a
   * failed refresh never reaches the caller.
   */
  public void refresh(SQLiteDatabase adb){
    try {
      mIssue.refresh(adb);
      mConfig.refresh(adb);
    } catch (Throwable t) {
      Log.w(TAG, "Failed to refresh featured item.", t);
    }
  }
  
  /**
   * A missing published date falls back to the current time, so saving the last-seen date for an
   * undated item stores now.
   */
  public long getPublishedTime() {
    Date date = mIssue.getPublishedDate();
    return (date!=null)?  date.getTime() : System.currentTimeMillis();
  }
  
  /**
   * The key is per publication: the config identifier when present, otherwise the URL hash as
   * text, e.g. a URL hash of 12345 gives lastSeenDate12345. With both null, string concatenation
   * yields lastSeenDatenull.
   */
  private String getLastSeenDateKey () {
    String key = mConfig.identifier;
    if (key==null&&mConfig.url!=null) {
      key = (mConfig.url.hashCode())+"";
    }
    return "lastSeenDate"+key;
  }
  
  /**
   * Records this item's published time as the publication's last-seen time; commit writes
   * synchronously.
   */
  public void saveLastSeenDate () {
    SharedPreferences p = SharedPreferencesHelper.getNewBadgePreferences(AppStudioCore.getAppContext());
    String key = getLastSeenDateKey();
    SharedPreferences.Editor e = p.edit();
    e.putLong(key, getPublishedTime());
    e.commit();
  }
  
  /**
   * Undated items are never new. With nothing saved, the default is the current time, so only a
   * future-dated item counts as new; e.g. saved 1000 and published 2000 gives true, while
   * published 1000 gives false.
   */
  public boolean featuredItemIsNew() {
    Date d = mIssue.getPublishedDate();
    if (d == null) {
      return false;
    } else {
      long itemPublishedTime = d.getTime();
      final String key = getLastSeenDateKey();
      SharedPreferences p = SharedPreferencesHelper.getNewBadgePreferences(AppStudioCore.getAppContext());
      return itemPublishedTime > p.getLong(key, System.currentTimeMillis());
    }
  }
	
	/**
	 * Turns byte counts into progress callbacks; the boolean tells observers whether the event was
	 * a download rather than an unzip.
	 */
	private IssueEventListener progressListener = new IssueEventListener() {
		public void handleIssueEvent(Event aProgressEvent) {
			long total = aProgressEvent.getLongProperty("BYTES_EXPECTED");
			long progress = aProgressEvent.getLongProperty("BYTES_SO_FAR");
			
			for (FeaturedItemObserver observer : mObservers.keySet()) {
			  // Both counts must be positive for a determinate update; a zero or negative total or
			  // progress shows indeterminate progress instead.
			  if (total>0&&progress>0) {
	        observer.notifyDownloadProgress(progress, total, aProgressEvent.isType("DOWNLOAD_PROGRESS"));
			  } else {
			    observer.notifyDownloadProgressIndeterminate();
			  }
			}
		}
		
		public String getIssueIdentifier() {
			return mIssue.identifier;
		}
	};

	/**
	 * Passes install-request and download or unzip completion events straight to observers without
	 * reloading the issue.
	 */
	private IssueEventListener installProcessListener = new IssueEventListener() {
		public void handleIssueEvent(Event aEvent) {
			for (FeaturedItemObserver observer : mObservers.keySet()) {
				observer.notifyStateUpdated(aEvent);
			}
		}
		
		public String getIssueIdentifier() {
			return mIssue.identifier;
		}
	};

	private IssueEventListener issueStateChangeListener = new IssueEventListener() {
		public void handleIssueEvent(Event aEvent) {
			// The issue is reloaded before observers are notified, so they read the new state; if
			// the reload fails it is logged and observers are still notified with the old data.
			try {
				SQLiteDatabase adb = AppStudioCore.getInstance().getReadableDatabase();
				mIssue.refresh(adb);
			} catch (Throwable e) {
				Log.w(TAG, "Failed to refresh issue.");
			}
			for (FeaturedItemObserver observer : mObservers.keySet()) {
				observer.notifyStateUpdated(aEvent);
			}
		}
		
		public String getIssueIdentifier() {
			return mIssue.identifier;
		}
	};

	/**
	 * Matches by database row id, not by the identifier that getItemId hashes.
	 */
	public boolean hasMatchingIssue(Issue aIssue) {
		return (mIssue._id.equals(aIssue._id));
	}
	
	public Issue getIssue () {
		return mIssue;
	}
	
	/**
	 * One row tall; the column span comes from an integer resource, so it can differ per resource
	 * configuration.
	 */
	public int getRowSpan() {
		return 1;
	}

	public int getColumnSpan() {
		return AppStudioCore.getAppContext().getResources().getInteger(R.integer.issue_column_span);
	}

}
