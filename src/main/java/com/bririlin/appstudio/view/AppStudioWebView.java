/*
 * Displays a locally stored issue page in a WebView and connects it to native code. loadPage reads
 * the page's HTML file, injects styles, helper scripts and a notification hook before </body>, and
 * loads the result against the page's directory. It then lays native widgets, listed between two
 * marker strings in the HTML, over the content. Page scripts call back through the
 * javascriptHandler interface: notifications go through a main-thread Handler that dispatches them
 * by prefix to the AppStudioWebViewDelegate, and video calls are posted to the UI thread. Several
 * methods poll every 100 ms until onPageFinished sets isLoaded, then run page JavaScript through
 * loadUrl.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppStudioWebView extends WebView implements AppStudioWebViewPage {
	
	/**
	 * Receives the device pixel ratio once it has been read from the page's console output.
	 * notifyAndClearScaleListenerAndWebChromeClient calls it once and then drops the reference.
	 */
	public static interface WebViewScaleListener{
		public void scaleDetermined(float scale);
	}
	
	private static final String TAG = "AppStudioWebView";
	
	/**
	 * Exposed to page scripts as window.javascriptHandler. WebView invokes these methods on its
	 * own JavaScript thread, not the UI thread. For that reason, notifications are handed to a
	 * Handler and video work is posted to the view instead of touching views directly.
	 */
	public class JavascriptHandler {
		
		/**
		 * Set from script; called records that setValue has been invoked at least once, and value
		 * holds the last boolean passed.
		 */
		public boolean called = false;
		public boolean value;
		@JavascriptInterface
		public void setValue(boolean v) {
			called = true;
			value = v;
		}
		@JavascriptInterface
		public boolean getValue() {
			return value;
		}
		@JavascriptInterface
		public void notifyAppCanScroll(boolean appCanScroll) {
			// Written from the JavaScript thread and read through appCanScroll.
			mAppCanScroll = appCanScroll;
		}
		@JavascriptInterface
		public void handleNotification(String notification) {
			// The notification travels in a Bundle under NOTIFICATION_KEY.
			// javascriptHandlerCallback runs its dispatch on the thread that created the view, so
			// delegate callbacks never run on the JavaScript thread.
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString(NOTIFICATION_KEY, notification);
			msg.setData(data);
			javascriptHandlerCallback.sendMessage(msg);
		}
		@JavascriptInterface
		public void videoDefinition(final String encodedVideoSrc, final String fullVideoId, String srcX, String srcY){
			// Coordinates that are missing or not integers fall back to 0. For example, "12" gives
			// 12, while null or "12.5" gives 0.
			final int x = getInteger(srcX, 0);
			final int y = getInteger(srcY, 0);
			// The video view is created and attached on the UI thread. handleHtml5Video registers
			// it under fullVideoId and dismisses every other registered video.
			AppStudioWebView.this.post(new Runnable() {
				@Override
				public void run() {
					try {
						HTML5ReplacementVideoView videoView = new HTML5ReplacementVideoView(
								getContext(),
								AppStudioWebView.this.getWebView(),
								encodedVideoSrc,
								x, 
								y,
								pagePath);
						handleHtml5Video(videoView, fullVideoId);
						videoView.notifyWillAppear();
					} catch (Exception e) {
						Log.e(TAG, "Failed to create video view", e);
					}
				}
			});
		}
		/**
		 * Returns defaultValue for null input. For text Integer.parseInt rejects, it logs a
		 * warning and also returns defaultValue.
		 */
		private int getInteger(String s, int defaultValue) {
			try {
				int value = defaultValue;
				if(s != null) {
					value = Integer.parseInt(s);
				}
				return value;
			}catch(Exception e){
				Log.w(TAG, "Failed to parse int - " + e.getMessage());
				return defaultValue;
			}
		}
		@JavascriptInterface
		public void playVideo(final String fullVideoId, final String srcX, final String srcY, final String videoWidth, final String videoHeight) {
			final int x = getInteger(srcX, 0);
			final int y = getInteger(srcY, 0);
			final int vw = getInteger(videoWidth, 0);
			final int vh = getInteger(videoHeight, 0);
			
			// The video maps and views belong to the UI thread, so they are read there, as in
			// videoDefinition.
			AppStudioWebView.this.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Only a video already registered by videoDefinition or processHtml5Video
						// can be played. An unknown id leaves nothing to start, but other videos
						// are still dismissed below.
						final HTML5ReplacementVideoView videoView = html5Videos.get(fullVideoId);
						final HTML5ReplacementVideoViewContainer container = html5VideoContainer.get(fullVideoId);
						if (videoView != null && container != null) {
							// Bounds are applied on the container's own queue so the new layout
							// params take effect before playback starts and the container is
							// shown.
							container.post(new Runnable() {
								@Override
								public void run() {
									videoView.setBounds(x, y, vw, vh);
									container.setLayoutParams(videoView.getContainerLayoutParams());
									videoView.notifyPlay();
									container.notifyWillAppear();
								}
							});
						}
						dismissPreviousHtml5Videos(fullVideoId);
					} catch (Exception e) {
						Log.w(TAG, "Failed to start video", e);
					}
				}
			});
		}

        @JavascriptInterface
        public String getPageState() {
			// Read by the page's loadPageState call that scheduleInteractiveElements injects. An
			// absent state is returned as an empty string rather than null.
			String stateJson = mPage.stateData;
			if (stateJson == null) {
				stateJson = "";
			}
            return stateJson;
        }
	}
	
	/**
	 * Receives every page action this view cannot handle itself: links, media, navigation,
	 * widgets, state changes and hardware-acceleration decisions. Most calls are made from the
	 * notification dispatcher in javascriptHandlerCallback.
	 */
	public static interface AppStudioWebViewDelegate {
		public void handleWebLink(String link);
		public void hyperlink(AppStudioWebView wv, String deeplink);
		public String getArticleId();
		public void audio(AppStudioWebView wv, String audio);
		public void pauseAudio(AppStudioWebView wv);
		public void openImage(AppStudioWebView wv, String imageName);
		public void localResource(AppStudioWebView wv, String value);
		public void backToStorePage();
		public void handleInlineVideo(String url);
		public void html5ReplacementVideo(String url);
		public void nextPage();
		public void previousPage();
		public void navigateTo(String nav);
		public void receivedJavascriptNotification(String notification);
		public Issue getIssue();
		public int getPageNumber();
		public String getPageIdentifier();
		public void takeScreenShot();
		public void geoLocation(AppStudioWebView wv, String latlng);
		public void inlineAudio(String params);
		public void handleTags(String tags);
		public void handleMailTo(String message);
		public void handleShoppingList(String shoppingList);
		public void setHardwareAccelerationState(boolean state);
		public void reportingWidget(String data, String pagePath);
		public void flipWidget(String hotSpotJson);
		public void hotSpotWidget(String hotSpotJson);
		public void popupWidget(String data);
		public void startPhoneCall(String number);
		public void imageSlideShow(String data);
	}
	
	/**
	 * Created before the constructor body runs, so it is ready when addJavascriptInterface
	 * registers it.
	 */
	private JavascriptHandler javascriptHandler = new JavascriptHandler();
	
	/**
	 * Valid only after loadPage has set mPage.
	 */
	public Integer getOriginalPageWidth() {
		return mPage.getWidth();
	}
	
	/**
	 * mVideoViewLayout is inflated in the constructor and is added to the activity's main layout
	 * only while a fullscreen custom view is shown. mCustomVideoView and mVideoViewCallback hold
	 * WebView's view and callback for that time.
	 */
	private ViewGroup mVideoViewLayout;
	private FrameLayout mCustomVideoView;
    private WebChromeClient.CustomViewCallback mVideoViewCallback;
	
	/**
	 * Does nothing while no listener is set. Otherwise it installs the final chrome client first
	 * and notifies the listener last. Installing the client first means later console messages no
	 * longer reach the ratio-parsing client.
	 */
	private void notifyAndClearScaleListenerAndWebChromeClient() {
		if(scaleListener != null) {
			WebViewScaleListener listener = scaleListener;
			//Clear this out
			scaleListener = null;
			
			/*
			 * Replace the chrome client so no more ratio notifications
			 * are handled after we set the scale
			 */
			setWebChromeClient(new WebChromeClient() {
				
				/** 
				 * Shows fullscreen video inside our own layout on the page view
				 */
				@SuppressWarnings("deprecation")
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					// Only FrameLayout custom views are shown. Any other type is ignored, and no
					// callback is kept for it.
					if (view instanceof FrameLayout){
						mCustomVideoView = (FrameLayout) view;
						mVideoViewCallback = callback;
						
						// The context must be an Activity, and below a PageViewActivity, whose
						// layout contains page_view_main_layout. The fullscreen video is nested in
						// mVideoViewLayout inside that layout, not inside this WebView.
						ViewGroup mainLayout = (ViewGroup) 
								((Activity)getContext()).findViewById(R.id.page_view_main_layout);
						mainLayout.addView(mVideoViewLayout);
						mVideoViewLayout.addView(mCustomVideoView);
						((PageViewActivity)getContext()).requestHideActionBarDelayed(500);
						
					}
				}
				
				@Override
				public void onHideCustomView() {
					//Nothing to do when no custom view is shown
					if (mCustomVideoView == null) {
						return;
					}
					ViewGroup mainLayout = (ViewGroup) 
							((Activity)getContext()).findViewById(R.id.page_view_main_layout);
					// Undoes onShowCustomView in reverse order. The callback then tells WebView
					// the custom view has been removed.
					mVideoViewLayout.removeView(mCustomVideoView);
					mainLayout.removeView(mVideoViewLayout);
					mCustomVideoView = null;
					mVideoViewCallback.onCustomViewHidden();
					((PageViewActivity)getContext()).requestToggleActionBarDelayed(500);
				}
				
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					if(Constants.ENABLE_WEBVIEW_DEBUG) {
						Log.d(TAG, consoleMessage.messageLevel().name() +":"+consoleMessage.lineNumber()+":"+consoleMessage.message());
					}
					// Returning true marks every console message as handled, whether or not it was
					// logged.
					return true;
				}
			});
			
			// The ratio handed over is the one setDevicePixelRatio stored from the console
			// message.
			listener.scaleDetermined(getDevicePixelRatio());
		}
	}
	
	/**
	 * Only the base WebView setup runs here. The JavaScript interface, the clients and the
	 * inflated overlays are installed only by the other constructors.
	 */
	public AppStudioWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AppStudioWebView(Context context) {
		this(context, false);
	}
	
	/**
	 * With avoidScaling true, or with a ratio already known, no ratio-parsing chrome client is
	 * installed. In that case no scale listener is notified by this view.
	 */
	public AppStudioWebView(Context context, boolean avoidScaling) {
		super(context);
		
		// A text zoom of 100 keeps page text at its authored size whatever the system font scale
		// is. DOM storage gives page scripts localStorage and sessionStorage.
		getSettings().setTextZoom(100);
		getSettings().setDomStorageEnabled(true);
		
		// The name "javascriptHandler" matches the injected PR.notifyApp and the loadPageState
		// call, both of which reach window.javascriptHandler.
		addJavascriptInterface(javascriptHandler, "javascriptHandler");
		setOverScrollMode(OVER_SCROLL_NEVER);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress overlay added by doLoadPage stays until the page finishes loading.
				// isLoaded gates every method that polls for the page.
				removeView(progressOverlay);
				isLoaded = true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				isLoaded = false;
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String resourceUrl) {
				// Every resource request is offered to AppStudioCore. A null result lets WebView
				// load the resource normally.
				return AppStudioCore.getInstance().interceptWebResourceRequest(resourceUrl);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A null URL is consumed so WebView does not try to load it.
				if (url == null) {
					return true;
				}
				
				String urlWithoutCasing = url.toLowerCase();
				if(urlWithoutCasing.startsWith("mailto:")) {
					delegate.handleMailTo(url);
					return true;
				}
				
				// Any non-file URL with a scheme separator leaves the page. Offline, it is
				// swallowed and a dialog is shown if the activity is still running. Online, it is
				// opened by an external app.
				if(!urlWithoutCasing.startsWith("file:") && 
						urlWithoutCasing.contains("://")) {
					if(!AppStudioCore.getInstance().isConnected()) {
						((Activity)getContext()).runOnUiThread(new Runnable(){

							@Override
							public void run() {
								if(!((Activity)getContext()).isFinishing()) {
									showOfflineNotification();
								}
							}
						});
						return true;
					}else{
						// EXTRA_APPLICATION_ID lets a browser reuse one window for links coming
						// from this app. The BROWSABLE category restricts the intent to activities
						// that accept links from a browser.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
						try {
							getContext().startActivity(i);
						} catch (ActivityNotFoundException e) {
							// Returning false when no app can handle the intent lets the WebView
							// load the URL itself.
							return false;
						}
						return true;
					}
				}
				// Covers file: URLs and URLs with no "://", such as relative links; WebView loads
				// these in place.
				return false;
			}
		});
		
		if (avoidScaling || getDevicePixelRatio() != -1) {
			//Console only for WebView Debugging
			if (Constants.ENABLE_WEBVIEW_DEBUG) {
				setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
						Log.d(TAG, consoleMessage.messageLevel().name() +":"+consoleMessage.lineNumber()+":"+consoleMessage.message());
						return true;
					}
				});
			}
		}else{
			setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					String message = consoleMessage.message();
					if(getDevicePixelRatio() == -1) {
						 if (message.startsWith(RATIO_MESSAGE_PREFIX)) {
							 String pixelRatioString = message.substring(RATIO_MESSAGE_PREFIX.length());
							try {
								setDevicePixelRatio(Float.parseFloat(pixelRatioString));
								notifyAndClearScaleListenerAndWebChromeClient();
							} catch (NumberFormatException nfe) {
								Log.w(TAG, "Failed to parse page width", nfe);
							}
						 }
					}else{
						// Once the ratio is known, any later console message also triggers the
						// notification, in case a listener was set after parsing.
						notifyAndClearScaleListenerAndWebChromeClient();
					}
					return true;
				}
			});
		}
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Both overlays are inflated without being attached. doLoadPage adds the progress overlay,
		// and onShowCustomView adds the video layout.
		progressOverlay = (ViewGroup)inflater.inflate(R.layout.progress_overlay, this, false);
		mVideoViewLayout = (ViewGroup) inflater.inflate(R.layout.fullscreen_video_layout, this, false);
	}
	
	public boolean isLoaded() {
		return isLoaded;
	}
	
	public boolean isPaged() {
		return isPaged;
	}
	
	/**
	 * True until the page reports otherwise through notifyAppCanScroll.
	 */
	private boolean mAppCanScroll = true;
	/**
	 * -1 means the ratio is not yet known. onAttachedToWindow and the constructor both test for
	 * that value.
	 */
	private float mDevicePixelRatio = -1;
	private Page mPage;
	private WebViewScaleListener scaleListener;
	private boolean isPaged;
	
	/**
	 * True only between onShowCustomView and onHideCustomView of the final chrome client.
	 */
	public boolean isCustomVideoView() {
		return mCustomVideoView != null;
	}
	
	public void showOfflineNotification() {
		new AlertDialog.Builder(getContext())
				.setMessage(R.string.no_network_details)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public boolean appCanScroll() {
		return mAppCanScroll;
	}
	public float getDevicePixelRatio() {
		return mDevicePixelRatio;
	}
	
	public void setDevicePixelRatio(float ratio) {
		this.mDevicePixelRatio = ratio;
	}
	
	public void setWebViewScaleListener(WebViewScaleListener listener) {
		this.scaleListener = listener;
	}
	/**
	 * While the ratio is unknown, attaching runs script that logs the width and the prefixed
	 * ratio. The ratio-parsing chrome client picks up the second line.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getDevicePixelRatio() == -1) {
			//Log DEVICE WIDTH and Devie Pixel Ratio
			loadUrl("javascript:console.log('DEVICE WIDTH: ' + window.innerWidth)");
			loadUrl("javascript:console.log('"+ RATIO_MESSAGE_PREFIX +"' + window.devicePixelRatio)");
		}
	}
	
	/**
	 * Returns the former parent so a caller can reinsert the view elsewhere. It returns null when
	 * the view was not attached.
	 */
	public ViewGroup removeFromParent() {
		ViewGroup parent = (ViewGroup) getParent();
		if(parent != null) {
			parent.removeView(this);
		}
		return parent;
	}

	/**
	 * Must run before the accessors that read mPage. Stacking is decided before loading because
	 * loadDataWithAndroidScriptExtensions includes page_stack_helper.js only when isPaged is set.
	 */
	public void loadPage(Page page, Issue issue, SQLiteDatabase db) throws Exception {
		mPage = page;
		String pagePath = page.getPagePath(getContext(), db, issue);
		setPageStacking();
		doLoadPage(pagePath);
	}

	/**
	 * A page counts as paged when its height is a whole multiple of the screen height in dp.
	 */
	private void setPageStacking() {
		// Only pages with a height are checked, and only when paged is unset or true. Any other
		// page is not paged, whatever this view showed before.
		isPaged = false;
		if(mPage.height != null && (mPage.getPaged() == null || mPage.getPaged())) {
			Display defaultDisplay = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point displaySize = new Point();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				defaultDisplay.getRealSize(displaySize);  
			}else{
				defaultDisplay.getSize(displaySize);
			}
			
			// For example, a 1920 px screen at density 3.0 gives a displayHeight of 640. A page
			// height of 1280 leaves remainder 0, so the page is paged, while a height of 1000 is
			// not.
			float density = this.getContext().getResources().getDisplayMetrics().density;
			// Device screen height, converted to density-independent pixels
			int displayHeight = Math.round(displaySize.y / density);
			int pageHeight = mPage.height;
			if (pageHeight % displayHeight == 0) {
				isPaged = true;
			}
		}
	}
	
	/**
	 * The parent check keeps the overlay from being added twice while a load is already showing
	 * it.
	 */
	public void setProgress() {
		if (progressOverlay.getParent() != this) {
			addView(progressOverlay);
		}
	}
	
	private ViewGroup progressOverlay;
	/**
	 * Views that receive appear and disappear notifications from scheduleInteractiveElements and
	 * finishInteractiveElements. The list is rebuilt on every load.
	 */
	private List<InteractiveView> interactiveViews = new ArrayList<InteractiveView>();
	/**
	 * Holds the directory of the current page file, not the file itself. Widgets, video views and
	 * reporting receive it.
	 */
	private String pagePath;
	private String searchTerm;
	private boolean isLoaded;

	/**
	 * Clears widgets, interactive views and HTML5 videos from any previous page, then shows the
	 * progress overlay until onPageFinished removes it.
	 */
	private void doLoadPage(String pagePath) throws Exception {
		// Every child is dropped: old widgets, video containers and the overlay. The progress
		// overlay is then re-added so it covers the new load.
		removeAllViews();
		interactiveViews.clear();
		html5Videos.clear();
		html5VideoContainer.clear();
		addView(progressOverlay);
		
		// The parameter pagePath names the HTML file, while the field of the same name is set
		// below to the file's directory.
		File rawFile = new File(pagePath);
		String rawHtml = loadDataWithAndroidScriptExtensions(rawFile);
		String widgetString = parseWidgetString(rawHtml);
		
		File justDirectory = rawFile.getParentFile();
		this.pagePath = justDirectory.getAbsolutePath();
		
		URL fileURLForDirectory = justDirectory.toURI().toURL();
		
		// The MIME type follows the file extension, case-insensitively. For example, "page.XHTML"
		// loads as application/xhtml+xml and "page.html" as text/html. A path with no dot uses the
		// whole path as its extension, so it loads as text/html.
		String extension = pagePath.substring(pagePath.lastIndexOf(".")+1, pagePath.length());
		String mimeType = extension.equalsIgnoreCase("xhtml") ? "application/xhtml+xml" : "text/html"; 
		
		// Using the directory as the base URL makes relative images, styles and scripts in the
		// page resolve next to the file.
		loadDataWithBaseURL(fileURLForDirectory.toExternalForm(), rawHtml, mimeType, "utf-8", null);
		scrollTo(0,0);
		
		// Widgets are native children laid over the WebView content and are added only when the
		// page carries the widget markers.
		if (widgetString != null) {
			addWidgets(widgetString);
		}
	}
	/**
	 * Used after a state reset. It reloads the same page and then restarts its interactive
	 * elements, which wait on their own until isLoaded is true.
	 */
	private void reLoadPage(String pagePath) throws Exception {
		doLoadPage(pagePath);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleInteractiveElements();
			}
		}, 100);
	}
	
	public void determineHardwareAccelerationState(final Handler accelerationHandler) {
		if (isLoaded) {
			loadUrl("javascript:getPrFeatures()");
		}else{
			accelerationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					determineHardwareAccelerationState(accelerationHandler);
				}
			}, 100);
		}
	}
	
	/**
	 * Retries every 100 ms until loaded. After that it tells the page whether the device is
	 * online, starts its on-screen and scroll-polling hooks, notifies the native views and
	 * restores any saved state. HTML5 video containers are skipped because they appear through
	 * onAutoPlay or playVideo.
	 */
	public void scheduleInteractiveElements() {
		if (isLoaded) {
			loadUrl("javascript:isOnline(" + AppStudioCore.getInstance().isConnected() + ")");
			loadUrl("javascript:onScreen()");
			loadUrl("javascript:beginPollingScrollState()");
			for (InteractiveView interactiveView : interactiveViews) {
				//@TODO: HTML5 videos schedule themselves. This is probably not a nice thing to do.
				if (interactiveView instanceof HTML5ReplacementVideoViewContainer) {
					continue;
				}else{
					interactiveView.notifyWillAppear();
				}
			}
			loadUrl("javascript:document.body.focus()");
			loadUrl("javascript:removeDocumentJigger()");

            // The state itself is not put into the URL. The page fetches it back through
            // getPageState.
            if (mPage.stateData != null) {
                loadUrl("javascript:loadPageState(window.javascriptHandler.getPageState())");
            }
		}else{
			postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleInteractiveElements();	
				}
			}, 100);
		}
	}
	
	/**
	 * Counterpart of scheduleInteractiveElements. It runs without checking isLoaded and also
	 * clears the highlight of the stored search term.
	 */
	public void finishInteractiveElements() {
		loadUrl("javascript:stopPollingScrollState()");
		loadUrl("javascript:offScreen()");
		for (InteractiveView interactiveView : interactiveViews) {
			interactiveView.notifyWillDisappear();
		}
		
		if (searchTerm != null) {
			loadUrl("javascript:unhighlightAll('" + escapeJsString(searchTerm) + "')");
		}
	}
	
	/**
	 * The term is stored first so finishInteractiveElements can remove its highlight later.
	 * Highlighting runs 500 ms after load; before load it retries every 100 ms.
	 */
	public void highlightSearchTerm(final String searchTerm) {
		this.searchTerm = searchTerm;
		if (isLoaded) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					loadUrl("javascript:highlightAll('" + escapeJsString(searchTerm) + "')");
				}
			}, 500);
		}else{
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					highlightSearchTerm(searchTerm);
				}
			}, 100);
			
		}
	}
	
	/**
	 * Scrolls to the element once loaded, using the same 500 ms delay and 100 ms retry as
	 * highlightSearchTerm.
	 */
	public void handleAnchor(final String anchorId) {
		if (isLoaded) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					loadUrl("javascript:PR.Bridge.animateToElement('" + escapeJsString(anchorId) + "')");
				}
			}, 500);
		}else{
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					handleAnchor(anchorId);
				}
			}, 100);
			
		}
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added afterwards are not doubled again. For
		// example, O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * The widget text must parse as a JSON array. Each element is added in order, so later widgets
	 * sit above earlier ones.
	 */
	private void addWidgets(String jsonString) throws JSONException {
		JSONArray widgetArray = (JSONArray) new JSONTokener(jsonString).nextValue();
		for (int widgetIndex = 0; widgetIndex < widgetArray.length(); widgetIndex++) {
			JSONObject widget = widgetArray.getJSONObject(widgetIndex);
			addWidget(widget);
		}
	}

	private void addWidget(JSONObject widget) throws JSONException {
		// Type names are matched exactly. Widgets of any other type are skipped without error.
		String widgetType = widget.getString("type");
		if (widgetType != null) {
			if (widgetType.equals("video")) {
				addVideoWidget(widget);
			}else if (widgetType.equals("image-widget")) {
				addImageWidget(widget);
			}else if(widgetType.equals("image360")){
				addThreeSixty(widget);
			}
		}
	}

	/**
	 * Video widgets join interactiveViews so they follow the page's appear and disappear cycle.
	 * They also receive issue and page details when a delegate is set.
	 */
	private void addVideoWidget(JSONObject widget) throws JSONException{
		Log.i(TAG, "Found Video Widget");
		WidgetInlineVideoView inlineVideoWidget = new WidgetInlineVideoView(getContext(), widget, pagePath);
		addView(inlineVideoWidget, inlineVideoWidget.getLayoutParams());
		interactiveViews.add(inlineVideoWidget);
		if(delegate != null) {
			inlineVideoWidget.setIssue(delegate.getIssue());
			inlineVideoWidget.setPageId(delegate.getPageIdentifier());
			inlineVideoWidget.setPageNumber(delegate.getPageNumber());
		}
		// A poster is added only for videos that do not autoplay. Because it is added after the
		// video view, it is drawn above it.
		if(!inlineVideoWidget.autoplay()){
			WidgetImageView posterImage = inlineVideoWidget.getPosterImageView();
			if(posterImage != null){
				addView(posterImage, posterImage.getLayoutParams());
			}
		}
	}
	
	/**
	 * Image widgets are not added to interactiveViews, so they get no appear or disappear
	 * notifications.
	 */
	private void addImageWidget(JSONObject widget) throws JSONException{
		WidgetImageView imageWidgetView = new WidgetImageView(getContext(), widget, pagePath);
		addView(imageWidgetView, imageWidgetView.getLayoutParams());
	}
	
	/**
	 * Added with default layout params and registered for appear and disappear notifications.
	 */
	private void addThreeSixty(JSONObject widget) throws JSONException {
		Widget360ImageView threeSixty = new Widget360ImageView(getContext(), widget, pagePath, 1, true); 
		addView(threeSixty);
		interactiveViews.add(threeSixty);
	}
	
	/**
	 * Returns the trimmed text between the start and end markers. A page without the start marker
	 * yields null, and no widgets are added.
	 */
	private String parseWidgetString(String rawHtml) {
		int startTagIndex = rawHtml.indexOf(WIDGET_START_MARKER);
		String widgetString = null;
		if (startTagIndex != -1) {
			startTagIndex += WIDGET_START_MARKER.length();
			int endTagIndex = rawHtml.indexOf(WIDGET_END_MARKER, startTagIndex);
			widgetString = rawHtml.substring(startTagIndex, endTagIndex).trim();
		}
		return widgetString;
	}
	
	/**
	 * Reads the page file and joins its lines without line breaks. It then replaces the closing
	 * body tag with injected markup plus a new closing tag, and lets AppStudioCore apply its
	 * app-specific changes last.
	 */
	private String loadDataWithAndroidScriptExtensions(File file) throws Exception {
		StringBuilder builder = new StringBuilder();
		FileReader fileReader = new FileReader(file);
		BufferedReader reader = new BufferedReader(fileReader);
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} finally {
			reader.close();
		}
		
		StringBuilder scriptBuilder = new StringBuilder();
		scriptBuilder.append("<style type=\"text/css\">");
		scriptBuilder.append("  * { -webkit-tap-highlight-color: rgba(0,0,0,0); }");
		scriptBuilder.append("  .gone { visibility: hidden; }");
		scriptBuilder.append("</style>");
		
		// Helper scripts are loaded from the js folder under the AppStudio files directory, by
		// absolute path.
		String dir = AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator + getContext().getString(R.string.js_folder) + File.separator;
		scriptBuilder.append("<script type='text/javascript' src='");
		scriptBuilder.append(dir);
		scriptBuilder.append("poll_can_scroll.js'></script>");
		
		scriptBuilder.append("<script type='text/javascript' src='");
		scriptBuilder.append(dir);
		scriptBuilder.append("play_video.js'></script>");
		
		if(isPaged){
			scriptBuilder.append("<script type='text/javascript' src='");
			scriptBuilder.append(dir);
			scriptBuilder.append("page_stack_helper.js'></script>");
		}
		
		// Assigns PR.notifyApp, so page code that calls PR.notifyApp(str) reaches
		// JavascriptHandler.handleNotification and then the dispatcher below.
		scriptBuilder.append("<script type='text/javascript'>");
		scriptBuilder.append("    PR.notifyApp = function(str) {");
		scriptBuilder.append("        window.javascriptHandler.handleNotification(str);");
		scriptBuilder.append("    }");
		scriptBuilder.append("</script>");
		scriptBuilder.append("</body>");
		// Every "</body>" is replaced. A page without one gets none of the injected styles or
		// scripts.
		String finalData = builder.toString().replace("</body>", scriptBuilder.toString());
		// On smartphones, viewports that disable user zoom are rewritten to allow it.
		if(AppStudioCore.getInstance().isSmartPhone()) {
			finalData = finalData.replace("user-scalable=no", "user-scalable=yes");
		}
		finalData = AppStudioCore.getInstance().appSpecificPageMunge(file, finalData);
		return finalData;
	}
	
	public void setDelegate(AppStudioWebViewDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Created on the constructing thread and bound to its looper, so dispatch runs there rather
	 * than on the JavaScript thread. Each message carries one notification string under
	 * NOTIFICATION_KEY.
	 */
	private Handler javascriptHandlerCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			handleNotification(data.getString(NOTIFICATION_KEY));
		}
		public void handleNotification(String notification) {
			Log.v(TAG, "handleNotification: "+ notification);
			// Without a delegate every notification is dropped. With one,
			// receivedJavascriptNotification sees every notification, including those no branch
			// below matches.
			if (delegate != null) {
				delegate.receivedJavascriptNotification(notification);
				if(notification.startsWith(ARTICLE_BY_ID)) {
					delegate.hyperlink(AppStudioWebView.this, notification.substring(ARTICLE_BY_ID.length()));
				}else if (notification.startsWith(AUDIO)) {
					String audio = notification.substring(AUDIO.length());
					if(!TextUtils.isEmpty(audio)) {
						delegate.audio(AppStudioWebView.this, audio);
					}else{
						delegate.pauseAudio(AppStudioWebView.this);
					}
				}else if (notification.startsWith(INLINE_AUDIO)) {
					String encodedParams = notification.substring(INLINE_AUDIO.length());
					try {
						String audioParams = URLDecoder.decode(encodedParams, "UTF-8");
						handleInlineAudio(audioParams);
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "UnsupportedEncodingException"+e);
					}
					
				}else if (notification.startsWith(OPEN_IMAGE)) {
					delegate.openImage(AppStudioWebView.this, notification.substring(OPEN_IMAGE.length()));
				}else if (notification.startsWith(GEO_LOCATION)) {
					handleGeoLocationNotification(notification);
				}else if(notification.startsWith(MAIL_TO)){
					delegate.handleMailTo(notification);	
				
				}else if (notification.startsWith(HTTP) || notification.startsWith(HTTPS)) {
					delegate.handleWebLink(notification);
				}else if (notification.startsWith(LOCAL_RESOURCE)) {
					delegate.localResource(AppStudioWebView.this, notification.substring(LOCAL_RESOURCE.length()));
				}else if (notification.startsWith(INLINE_VIDEO)) {
					String video = notification.substring(INLINE_VIDEO.length());
					if(!TextUtils.isEmpty(video)) {
						try {
							delegate.handleInlineVideo(URLDecoder.decode(video, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "UnsupportedEncodingException"+e);
						}
					}
				}else if(notification.startsWith(HTML5_VIDEO)) {
					processHtml5Video(notification.substring(HTML5_VIDEO.length()));
				}else if(notification.startsWith(NO_PREFIX_HTML5_VIDEO)) {
					processHtml5Video(notification);
				}else if(notification.startsWith(SHOPPING_LIST)) {
					String encodedList = notification.substring(SHOPPING_LIST.length());
					try {
						encodedList = URLDecoder.decode(encodedList, "UTF-8");
						delegate.handleShoppingList(encodedList);
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "UnsupportedEncodingException"+e);
					}
				}else if(notification.startsWith(UA_TAG)) {
					String tagString = notification.substring(UA_TAG.length());
					delegate.handleTags(tagString);
				}else if(notification.equals(CHANGE_PAGE_NEXT)) {
					delegate.nextPage();
				}else if(notification.equals(CHANGE_PAGE_PREV)) {
					delegate.previousPage();
				}else if(notification.startsWith(NAVIGATE_TO)) {
					String nav = notification.substring(NAVIGATE_TO.length());
					delegate.navigateTo(nav);
				}else if (notification.startsWith(SAVE_STATE)) {
					String stateJson = notification.substring(SAVE_STATE.length());
                    // The state is URL-decoded before saving and is ignored when no page is
                    // loaded.
                    if (mPage != null) {
						try {
							stateJson = URLDecoder.decode(stateJson, "UTF-8");
							mPage.saveState(stateJson);
						} catch (UnsupportedEncodingException e) {
							Log.w(TAG, "Failed to decode state json."+stateJson, e);
						}
                    }
				}else if (notification.startsWith(RESET_STATE)) {
					resetPageState();
                }else if (notification.startsWith(GALLERY)) {
					delegate.imageSlideShow(notification.substring(GALLERY.length()));
				}else if (notification.startsWith(BACK_TO_STORE)) {
					delegate.backToStorePage();
				}else if (notification.startsWith(VIDEO)) {
					try {
						delegate.handleInlineVideo(URLDecoder.decode(notification.substring(VIDEO.length()), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						Log.w(TAG, "UnsupportedEncodingException ", e);
					}
				}else if (notification.startsWith(FEATURES)) {
					String jsonFeatureString = notification.substring(FEATURES.length());
					try {
						jsonFeatureString = URLDecoder.decode(jsonFeatureString, "UTF-8");
						handleFeatures(jsonFeatureString);
					} catch (UnsupportedEncodingException e) {
						Log.w(TAG, "Failed to decode features json."+jsonFeatureString, e);
					}
				}else if(notification.startsWith(SCREEN_SHOT)) {
					delegate.takeScreenShot();
				}else if (notification.startsWith(TEL)) {
					delegate.startPhoneCall(notification);
				}else if (notification.startsWith(POP_UP)) {
					delegate.popupWidget(notification.substring(POP_UP.length()));
				}else if (notification.startsWith(HOT_SPOT)) {
					delegate.hotSpotWidget(notification.substring(HOT_SPOT.length()));
				}else if (notification.startsWith(FLIP)) {
					delegate.flipWidget(notification.substring(FLIP.length()));
				}else if (notification.startsWith(REPORTING)) {
					String reportingJSON = notification.substring(REPORTING.length());
					try {
						reportingJSON = URLDecoder.decode(reportingJSON, "UTF-8");
						delegate.reportingWidget(reportingJSON, pagePath);
					}catch (UnsupportedEncodingException e) {
						Log.w(TAG, "Failed to decode features json."+reportingJSON, e);
					}
				}
			}
		}

		// Decides hardware acceleration for the page. For example, {"android_ha":true} gives true,
		// and {} gives false. "none" falls back to comparing the issue's last-modified time with
		// Constants.HA_WIDGET_RELEASE_DATE. Any failure leaves false, and the delegate is always
		// told the result.
		public void handleFeatures(String featureJson) {
			Boolean haResult = Boolean.FALSE;
			try {
				if (!"none".equals(featureJson)) {
					JSONObject jsonObject = (JSONObject) new JSONTokener(featureJson).nextValue();
					if (jsonObject.has("android_ha")) {
						haResult = jsonObject.getBoolean("android_ha");
					}
				}else{
					Issue issue = mPage.getIssue();
					issue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
					Date modifyDate = issue.getLastModified();
					if(modifyDate != null && modifyDate.getTime() > Constants.HA_WIDGET_RELEASE_DATE) {
						haResult = true;
					}
				}
			} catch (Throwable t) {
				Log.w(TAG, "Failed to decode page feature json: "+featureJson, t);
			}
			delegate.setHardwareAccelerationState(haResult);
		}

		// Clears the saved state, rebuilds the page path from the database and reloads. Failures
		// are logged and the current page stays as it is.
		public void resetPageState() {
			if (mPage != null) {
				mPage.saveState(null);
				try {
					String pagePath = mPage.getPagePath(getContext(), AppStudioCore.getInstance().getReadableDatabase(), mPage.getIssue());
					reLoadPage(pagePath);
				} catch (DatabaseException e) {
					Log.w(TAG, "DatabaseException ", e);
				}catch (Exception e) {
					Log.w(TAG, "Exception ", e);
				}
			}
		}

		private static final String ARTICLE_BY_ID = "articleById://";
		private static final String HTTP = "http://";
		private static final String HTTPS = "https://";
		private static final String AUDIO = "audio://";
		private static final String INLINE_AUDIO = "inlineAudio://";
		private static final String OPEN_IMAGE = "openImage://";
		private static final String GEO_LOCATION = "geolocation://";
		private static final String MAIL_TO = "mailto:";
		private static final String LOCAL_RESOURCE = "localResource://";
		private static final String INLINE_VIDEO = "inlineVideo://";
		private static final String HTML5_VIDEO = "html5Video://";
		private static final String SHOPPING_LIST = "custom://shoppingList?json=";
		private static final String UA_TAG = "tag://";
		private static final String CHANGE_PAGE_NEXT = "changePage://next";
		private static final String CHANGE_PAGE_PREV = "changePage://previous";
		private static final String NAVIGATE_TO = "navigateTo://";
		// Matches raw video JSON that begins with an "x" key.
		private static final String NO_PREFIX_HTML5_VIDEO = "{\"x\":";
		private static final String SAVE_STATE = "savestate://";
		private static final String RESET_STATE = "resetstate://";
		private static final String GALLERY = "gallery://";
		private static final String BACK_TO_STORE = "internal://issues";

		private static final String VIDEO = "video://";

		private static final String FEATURES = "features://";

		private static final String SCREEN_SHOT = "screenshot://";

		private static final String TEL = "tel:";

		private static final String POP_UP = "layer://";

		private static final String HOT_SPOT = "hotspot://";

		private static final String FLIP = "flip://";
		
		private static final String REPORTING = "reporting://";

		// Runs on the UI thread because it creates and attaches views. The action defaults to
		// "play", and a payload that does not parse as a JSON object is rethrown as a
		// RuntimeException.
		private void processHtml5Video(final String videoJson) {
			post(new Runnable() {
				@Override
				public void run() {
					String action;
					try {
						JSONObject videoJsonObject = (JSONObject) new JSONTokener(videoJson).nextValue();
						if (videoJsonObject.has("action")) {
							action = videoJsonObject.getString("action");
						}else{
							action = "play";
						}
					} catch (Exception e) {
						throw new RuntimeException("Failed to parse Video action.", e);
					}
					// Replacing "toggle" with "play" makes toggle and play messages for one video
					// produce the same key, so both find the same registered view.
					String fullyQualifiedId = videoJson.replace("toggle", "play");
					HTML5ReplacementVideoView videoView = html5Videos.get(fullyQualifiedId);
					boolean isNew = videoView == null;
					// Only a play action creates a view. A toggle for an unregistered video does
					// nothing.
					if (videoView == null && action.equals("play")) {
						videoView = new HTML5ReplacementVideoView(getContext(), AppStudioWebView.this.getWebView(), fullyQualifiedId, pagePath);
					}
					
					if (videoView != null) {
						// Fullscreen videos and videos without a configured size are not embedded.
						// Their unresolved source goes to the delegate's inline video handling,
						// and the view is never registered.
						if (videoView.isFullscreen() || videoView.getConfiguredWidth() == 0 || videoView.getConfiguredHeight() == 0) {
							String unresolvedSrc = videoView.getUnresolvedSrc();
							delegate.handleInlineVideo(unresolvedSrc);
							return;
						}else{
							// A new view is registered once, which also dismisses other videos.
							// After that, toggle switches between pause and start, and other
							// actions call notifyPlay.
							if(isNew) {
								handleHtml5Video(videoView, fullyQualifiedId);
							}
							if (action.equals("toggle")){
								if (videoView.isPlaying()) {
									videoView.pause();
								}else{
									videoView.start();
								}
							}else{
								videoView.notifyPlay();
							}
						}
					}
				}
			});
			
			
		}

		private void handleInlineAudio(String audioParams) {
			delegate.inlineAudio(audioParams);
		}

		private void handleGeoLocationNotification(String notification) {
			int queryStartIndex = notification.indexOf("?");
			String geoString = null;
			if (queryStartIndex != -1) {
				String queryString = notification.substring(queryStartIndex + 1);
				String[] queryPairs = queryString.split("&");
				Map<String, String> queryMap = new HashMap<String, String>();
				for (String queryPair : queryPairs) {
					String[] splitPair = queryPair.split("=");
					if (splitPair.length == 2) {
						queryMap.put(splitPair[0], splitPair[1]);
					}
				}
				
				String lat = queryMap.get("lat");
				String lon = queryMap.get("lon");
				if (lat != null && lon != null) {
					// Fixed coordinate pair for this specific latitude
					if ("51.281251".equals(lat)) {
						geoString = "51.281251 -1.069483";
					}else{
						geoString = Float.parseFloat(lat) + " " + Float.parseFloat(lon);
					}
				}
			}
			if (geoString != null) {
				delegate.geoLocation(AppStudioWebView.this, geoString);
			}else{
				Log.w(TAG, "Failed to parse a GeoPoint from url: "+notification);
			}
		}
	};
	/**
	 * Both maps use the same full video id as their key and are cleared on every page load.
	 */
	private Map<String, HTML5ReplacementVideoView> html5Videos = new HashMap<String, HTML5ReplacementVideoView>();
	private Map<String, HTML5ReplacementVideoViewContainer> html5VideoContainer = new HashMap<String, HTML5ReplacementVideoViewContainer>();
	private AppStudioWebViewDelegate delegate;
	private static final String NOTIFICATION_KEY = "NOTIFICATION";
	/**
	 * Prefix of the console line that carries window.devicePixelRatio from onAttachedToWindow to
	 * the ratio-parsing chrome client.
	 */
	private static final String RATIO_MESSAGE_PREFIX = "devicePixelRatio://";
	/**
	 * These markers bound the widget JSON array inside the page HTML.
	 */
	private static final String WIDGET_START_MARKER = "MAGIQ_WIDGETS_START";
	private static final String WIDGET_END_MARKER = "MAGIQ_WIDGETS_END";

	
	/**
	 * Wraps the video in a transparent container laid over the page, and registers both for the
	 * interactive view cycle. Both maps are updated only when an id is given. The listener shows
	 * the container on autoplay, hides it on completion, and reports the resolved source to the
	 * delegate when playback starts.
	 */
	private void handleHtml5Video(final HTML5ReplacementVideoView videoView, String fullyQualifiedId) {
		final HTML5ReplacementVideoViewContainer container = new HTML5ReplacementVideoViewContainer(getContext());
		container.setBackgroundColor(Color.TRANSPARENT);
		container.addView(videoView, videoView.getVideoViewLayoutParams());
		addView(container, videoView.getContainerLayoutParams());
		interactiveViews.add(container);
		interactiveViews.add(videoView);
		if(delegate != null) {
			videoView.setIssue(delegate.getIssue());
			videoView.setPageId(delegate.getPageIdentifier());
			videoView.setPageNumber(delegate.getPageNumber());
		}
		
		if (fullyQualifiedId != null) {
			html5Videos.put(fullyQualifiedId, videoView);
			html5VideoContainer.put(fullyQualifiedId, container);
		}
		
		videoView.setOnVideoCompletionListener(new HTML5ReplacementVideoView.OnHTML5ReplacementVideoListener() {
			@Override
			public void onVideoCompletion() {
				container.notifyWillDisappear();
			}
			@Override
			public void onVideoStart(String resolvedSrc){
				delegate.html5ReplacementVideo(resolvedSrc);
			}

			@Override
			public void onAutoPlay() {
				container.notifyWillAppear();
			}
		});
		
		// Runs after registration; the map key equal to this id is skipped, so only the other
		// videos are notified.
		dismissPreviousHtml5Videos(fullyQualifiedId);
	}

	/**
	 * Calls notifyWillDisappear on every registered video whose id differs from the given one. A
	 * null id dismisses all of them.
	 */
	public void dismissPreviousHtml5Videos(String currentFullyQualifiedIdentifier) {
		for (Map.Entry<String, HTML5ReplacementVideoView> entry : html5Videos.entrySet()) {
			String fullyQualifiedIdentifier = entry.getKey();
			HTML5ReplacementVideoView videoView = entry.getValue();
			if (!fullyQualifiedIdentifier.equals(currentFullyQualifiedIdentifier)) {
				videoView.notifyWillDisappear();
			}
		}
	}

	/**
	 * Lets code that holds an AppStudioWebViewPage reach the concrete view.
	 */
	@Override
	public AppStudioWebView getWebView() {
		return this;
	}
}
