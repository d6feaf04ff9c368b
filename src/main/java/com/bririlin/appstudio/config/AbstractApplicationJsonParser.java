/*
 * Turns an application configuration JSON document, read from a ConfigTokener that a subclass
 * supplies, into saved ApplicationConfig, Issue, MarketingTags and Subscription rows, all inside
 * one database transaction. For each issue it picks the variant closest to the device screen size,
 * measured once in dp and kept in static fields. It then merges the JSON into the stored issue
 * with the same identifier, or into a new one, and saves it. The config row is saved twice: first
 * with the publication code, then after issues and tags with the raw JSON and a last-modified
 * time. Protected no-op hooks run before the issues, after each issue, after all issues, after
 * each subscription and at the very end.
 */
package com.bririlin.appstudio.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.MarketingTags;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.QASUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AbstractApplicationJsonParser extends BaseAbstractConfigJsonParser {

    private final static String TAG = "AbstractApplicationJsonParser";
    /**
     * The config every parsed issue is linked to through issue.config; it is either passed in or
     * created from the configuration base URL.
     */
    private ApplicationConfig mConfig;

    /**
     * The 'Z' is matched as literal text, not read as a zone, so parsed times are taken in the
     * default time zone.
     */
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Static, so these are shared by every parser instance; setDeviceSize fills them once, with
     * width always the shorter screen side.
     */
    private static Integer sDeviceWidth;
    private static Integer sDeviceHeight;

    public AbstractApplicationJsonParser(ApplicationConfig config) {
        mConfig = config;
    }

    public AbstractApplicationJsonParser(String configurationBaseUrl) {
        mConfig = new ApplicationConfig();
        mConfig.setUrl(configurationBaseUrl);
    }

    /**
     * Any Throwable, including runtime and cast errors, is wrapped in ConfigurationException.
     * endTransaction commits only if setTransactionSuccessful was reached, so a failure part way
     * rolls back every row written so far.
     */
    public List<Issue> parseApplicationConfigurationJson(SQLiteDatabase db) throws ConfigurationException {
        List<Issue> issues;

        db.beginTransaction();
        try {
            issues = doParseApplicationConfigurationJson(db);
            db.setTransactionSuccessful();
        } catch (Throwable ex) {
            throw new ConfigurationException(ex);
        } finally {
            db.endTransaction();
        }

        return issues;
    }

    private List<Issue> doParseApplicationConfigurationJson(SQLiteDatabase db) throws Exception {
        List<Issue> issues = new ArrayList<Issue>();
        ConfigTokener applicationConfigurationJsonTokener = getApplicationConfigurationJsonTokener();
        // The root must be a JSON object; anything else fails the cast and is wrapped by the
        // caller.
        JSONObject jsonRootObject = (JSONObject)applicationConfigurationJsonTokener.nextValue();

        // Get the publication code from here, if we can
        if (jsonRootObject.has("publicationName")) {
            mConfig.publicationCode = jsonRootObject.getString("publicationName");
        }

        // First save, with the publication code; the second save further down adds the raw JSON
        // and the last-modified time.
        mConfig.save(db);

        // Must run before the issue loop, because variant selection reads sDeviceWidth and
        // sDeviceHeight.
        setDeviceSize();
        JSONArray jsonItems = jsonRootObject.getJSONArray("issues");
        // Stored issues keyed by identifier; if two rows share an identifier, the later one
        // replaces the earlier in the map.
        HashMap<String, Issue> currentIssues = new HashMap<String , Issue>();
        List<Issue> rows = new Issue().selectAll(db);
        for (Issue issue : rows) {
            issue.refreshIfLazy(db);
            // Only support having one variant of an issue in the database
            currentIssues.put(issue.identifier, issue);
        }

        // processIssue only reads this map and never removes entries, so the hook's view of the
        // stored issues stays valid for the whole loop.
        beforeProcessIssues(db, currentIssues);

        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            // widths maps each variant width to every height listed for it, and variants maps
            // "width_height" to its JSON. For example, variants 768x1024 and 1536x2048 give keys
            // "768_1024" and "1536_2048" and widths {768:[1024], 1536:[2048]}.
            HashMap<Integer , ArrayList<Integer>> widths = new HashMap<Integer , ArrayList<Integer>>();
            Map<String , JSONObject> variants = new HashMap<String , JSONObject>();

            // If there are variants for this issue
            if(jsonItem.has("variants")) {
                JSONArray variantArray = jsonItem.getJSONArray("variants");
                for(int k = 0; k < variantArray.length(); k++) {
                    JSONObject object = variantArray.getJSONObject(k);

                    String width = null;
                    String height = null;
                    if(object.has("width")) {
                        width = object.getString("width");
                    }
                    if(object.has("height")) {
                        height = object.getString("height");
                    }
                    //Populate variants map and so on
                    variants.put(width + "_" + height, object);
                    ArrayList<Integer> heights = null;
                    if(widths.containsKey(Integer.valueOf(width))) {
                        heights = widths.get(Integer.valueOf(width));
                    } else {
                        heights = new ArrayList<Integer>();
                    }
                    heights.add(Integer.valueOf(height));
                    widths.put(Integer.valueOf(width), heights);
                }
            }

            // Now we should have a list to pick from
            String variantKey = QASUtility.getClosestVariantObject(variants, widths, sDeviceWidth, sDeviceHeight);
            JSONObject variantObject = null;
            if(variantKey != null) {
                variantObject = variants.get(variantKey);
            }

            // The multivariant flag counts distinct "width_height" keys, so two variants with the
            // same size count as one.
            Issue issue = processIssue(db, jsonItem, variantObject, currentIssues, variants.size() > 1);
            postProcessIssue(db, jsonItem, issue);
            issues.add(issue);
        }

        // The hook receives the issues in JSON order, each already saved.
        afterProcessIssues(db, issues);

        // Tags are handled after all issues; each one is upserted by processMarketingTags.
        if (jsonRootObject.has("marketingTags")) {
            JSONArray tagsJsonItems = jsonRootObject.getJSONArray("marketingTags");
            for (int i = 0; i < tagsJsonItems.length(); i++) {
                processMarketingTags(db, tagsJsonItems.getString(i));
            }
        }

        // The raw source text kept by the tokener is stored, and the config is stamped with the
        // current time before its second save.
        mConfig.setConfigJson(applicationConfigurationJsonTokener.getJsonSource());
        Date now = new Date();
        mConfig.setLastModified(now);
        mConfig.save(db);

        // Subscriptions are linked to mConfig, which by now holds the final saved state.
        if (jsonRootObject.has("appconfig")) {
            JSONObject appconfigJsonItem = jsonRootObject.getJSONObject("appconfig");

            if (appconfigJsonItem.has("subscriptions")) {
                JSONArray subscriptionJsonItems = appconfigJsonItem.getJSONArray("subscriptions");
                for (int i = 0; i < subscriptionJsonItems.length(); i++) {
                    JSONObject subscriptionJsonItem = subscriptionJsonItems.getJSONObject(i);
                    Subscription subscription = processSubscription(db, subscriptionJsonItem, mConfig);
                    postProcessSubscription(db, subscriptionJsonItem, subscription);
                }
            }
        }

        postProcessConfigRoot(db, jsonRootObject);

        return issues;
    }

    /**
     * setDeviceSize grabs the device width/height, converts them to density-independent pixels and assigns them to the static class variables
     */
    private void setDeviceSize() {
        // Return early once both sizes are known, so the display is read at most once per process
        // unless the fields are cleared.
        if(sDeviceHeight != null && sDeviceWidth  != null) {
            return;
        }

        Context context = AppStudioCore.getInstance().getApplicationContext();
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getRealSize (API 17+) reports the full physical display; on older versions getSize is
        // used, which can leave out system decoration areas.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        float density  = context.getResources().getDisplayMetrics().density;
        // Orientation-independent: the longer side becomes the height. For example, 1920x1080 px
        // at density 3.0 gives height 640 and width 360.
        if(size.x >= size.y) {
            sDeviceHeight = Math.round(size.x / density);
            sDeviceWidth = Math.round(size.y / density);
        } else {
            sDeviceWidth = Math.round(size.x / density);
            sDeviceHeight = Math.round(size.y / density);
        }
    }

    /**
     * Upsert by tag: the first matching row is loaded if there is one, otherwise a new record is
     * used. A tag repeated in the JSON just saves the same row again.
     */
    protected void processMarketingTags(SQLiteDatabase db, String tag) throws DatabaseException {
        Cursor cursor = db.rawQuery("SELECT * FROM MarketingTags WHERE tag=?", new String[]{tag});
        MarketingTags marketingTags = new MarketingTags();
        if(cursor.moveToNext()) {
            marketingTags.populateFromCursor(db, cursor);
        }
        cursor.close();
        // Set the name before we update or save the record
        marketingTags.setTag(tag);
        marketingTags.save(db);
    }

    /**
     * Process a given JSONObject into an Issue class, also there is of course a variant object for data
     * @param db The sqlite database
     * @param jsonItem The base JSONObject
     * @param variantObject the variant object
     * @param currentIssues The List of Db Issues
     * @param multivariant Whether or not there is multiple variant to this issue
     * @return Issue The issue saved in the database
     * @throws Exception
     */
    private Issue processIssue(SQLiteDatabase db, JSONObject jsonItem, JSONObject variantObject, HashMap<String , Issue> currentIssues, boolean multivariant) throws Exception {
        // "id" is required; if it is missing, getString throws JSONException and the whole parse
        // rolls back.
        String identifier = jsonItem.getString("id");

        // Reusing the stored issue keeps its saved state, such as the modified flag and
        // last-modified date, for setBasicIssueData to compare against.
        Issue issue = currentIssues.get(identifier);
        if (issue == null) {
            issue = new Issue();
            issue.setIdentifier(identifier);
        }
        issue.config = mConfig;
        setBasicIssueData(jsonItem, issue);

        // Not a variant, then just use the jsonItem for the bundle data
        if(variantObject != null) {
            setBundleIssueData(variantObject, issue);
        } else {
            setBundleIssueData(jsonItem, issue);
        }

        issue.setMultivariant(multivariant);

        issue.save(db);
        return issue;
    }

    /**
     * setBasicIssueData sets all the issue data
     * @param jsonItem the jsonObject to read in the data from
     * @param issue The issue
     * @throws JSONException
     */
    private void setBasicIssueData(JSONObject jsonItem, Issue issue) throws JSONException {
        // Keys that are absent leave the issue's current values unchanged, except isFree and
        // deleted, which are always reset.
        if (jsonItem.has("title")) {
            issue.setTitle(jsonItem.getString("title"));
        }

        if (jsonItem.has("subtitle")) {
            issue.setSubtitle(jsonItem.getString("subtitle"));
        }

        if (jsonItem.has("description")) {
            issue.setDescription(jsonItem.getString("description"));
        }
        if (jsonItem.has("publishedDate")) {
            String dateString = jsonItem.getString("publishedDate");
            try {
                issue.setPublishedDate(format.parse(dateString));
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse the issue publication date: " + dateString);
                // An unparseable publishedDate is replaced by the current time rather than failing
                // the parse.
                issue.setPublishedDate(new Date());
            }
        }
        if (jsonItem.has("lastPublishedDate")) {
            String dateString = jsonItem.getString("lastPublishedDate");
            try {
                Date date = format.parse(dateString);

                // If we've already marked this issue as modified, then just leave it as modified, other wise
                // set modified if the publication date is newer than our last modified date
                issue.setModified(issue.isModified() || issue.getLastModified() != null && issue.getLastModified().getTime() < date.getTime());
                issue.setLastModified(date);
            } catch (Exception e) {
                // On a parse failure neither the modified flag nor the last-modified date changes.
                Log.w(TAG, "Failed to parse the issue last publication date: " + dateString);
            }
        }

        // Defaults to false when the key is absent; the purchase method is only set for free
        // issues, so a paid issue keeps whatever method it had.
        boolean isFree = false;

        if (jsonItem.has("isFree")) {
            isFree = jsonItem.getBoolean("isFree");
        }

        issue.setFree(isFree);

        if (isFree) {
            issue.setPurchaseMethod(PurchaseMethods.FREE);
        }

        if (jsonItem.has("minimumAppVersion")) {
            issue.setMinAppVersion(jsonItem.getString("minimumAppVersion"));
        }

        if (jsonItem.has("appleId")) {
            issue.setPurchaseId(jsonItem.getString("appleId"));
        }

        // Only the first entry is used; setBundleIssueData may later overwrite it from the
        // "thumbnails" object.
        if (jsonItem.has("media:thumbnail")) {
            JSONArray thumbnailsArray = jsonItem.getJSONArray("media:thumbnail");
            if (thumbnailsArray.length() > 0) {
                issue.setPortraitThumbnailImageUrl(makeAbsolute(thumbnailsArray.getString(0)));
            }
        }

        if (jsonItem.has("media:content")) {
            JSONArray previewsArray = jsonItem.getJSONArray("media:content");
            if (previewsArray.length() > 0) {
                issue.setPortraitPreviewImageUrl(makeAbsolute(previewsArray.getString(0)));
            }

            // Index 0 is the portrait preview and index 1 the landscape preview; "previews" in the
            // bundle data can override both.
            if (previewsArray.length() > 1) {
                issue.setLandscapePreviewImageUrl(makeAbsolute(previewsArray.getString(1)));
            }
        }

        // Every issue present in the JSON is marked not deleted.
        issue.setDeleted(false);
    }

    /**
     * setBundleIssueData sets the Bundle specific issue data such as URL, thumbnails, and preview images
     * @param jsonItem
     * @param issue
     * @throws JSONException
     */
    private void setBundleIssueData(JSONObject jsonItem, Issue issue) throws JSONException{

        // Both keys are required on the chosen object; a missing one throws JSONException and
        // aborts the parse.
        String bundleUrl = jsonItem.getString("bundle");
        Long bundleSize = jsonItem.getLong("bundleSize");

        // If we have a high density screen and we have an alternate bundle file then
        // use that instead
        if(AppStudioCore.getInstance().getApplicationContext().getResources().getDisplayMetrics().density > 1.5 && jsonItem.has("retinaBundle")) {
            bundleUrl = jsonItem.getString("retinaBundle");
            bundleSize = jsonItem.getLong("retinaBundleSize");
        }

        issue.setUrl(makeAbsolute(bundleUrl));
        issue.setBundleSize(bundleSize);

        if (jsonItem.has("thumbnails")) {
            JSONObject thumbnailsJson = jsonItem.getJSONObject("thumbnails");
            updatePortraitImages(thumbnailsJson, issue);
            updateLandscapeImages(thumbnailsJson, issue);
            if (thumbnailsJson.has("ln_225")) {
                String imageName = thumbnailsJson.getString("ln_225");
                // The prefix is everything before the first occurrence of the size token. For
                // example, "covers/a_ln_225.jpg" gives "covers/a_", which is then made absolute.
                int cut = imageName.indexOf("ln_225");
                issue.setLandscapeThumbnailImageAssetsPrefix(makeAbsolute(imageName.substring(0, cut)));
            }
            if (thumbnailsJson.has("pt_168")) {
                String imageName = thumbnailsJson.getString("pt_168");
                int cut = imageName.indexOf("pt_168");
                issue.setPortraitThumbnailImageAssetsPrefix(makeAbsolute(imageName.substring(0, cut)));
            }
        }

        if (jsonItem.has("previews")) {
            JSONObject previewsJson = jsonItem.getJSONObject("previews");
            if (previewsJson.has("portrait")) {
                issue.setPortraitPreviewImageUrl(makeAbsolute(previewsJson.getString("portrait")));
            }
            if (previewsJson.has("landscape")) {
                issue.setLandscapePreviewImageUrl(makeAbsolute(previewsJson.getString("landscape")));
            }
            if (previewsJson.has("ln_1024")) {
                String imageName = previewsJson.getString("ln_1024");
                int cut = imageName.indexOf("ln_1024");
                issue.setLandscapePreviewImageAssetsPrefix(makeAbsolute(imageName.substring(0, cut)));
            }
            if (previewsJson.has("pt_768")) {
                String imageName = previewsJson.getString("pt_768");
                int cut = imageName.indexOf("pt_768");
                issue.setPortraitPreviewImageAssetsPrefix(makeAbsolute(imageName.substring(0, cut)));
            }
        }
    }

    /**
     * makeAbsolute a helper method to return the correctly created absolute url
     * @param url a relative path to be made absolute, or an already absolute url
     * @return the absolute url
     */
    private String makeAbsolute(String url) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }

        String baseUrl = mConfig.getBaseResourcePath();
        // Adds a slash only when the base lacks one. For example, base "files" and "a.png" give
        // "files/a.png".
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        return baseUrl + url;
    }

    /**
     * updatePortraitImages sets the portrait images for use downstream
     * @param thumbnailsJson
     * @param issue
     * @throws JSONException
     */
    private void updatePortraitImages(JSONObject thumbnailsJson, Issue issue) throws JSONException {
        // Later keys win: "pt_266" overrides "portrait", and "pt_456" overrides both, but only on
        // small tablets.
        if (thumbnailsJson.has("portrait")) {
            issue.setPortraitThumbnailImageUrl(makeAbsolute(thumbnailsJson.getString("portrait")));
        }
        if (thumbnailsJson.has("pt_266")) {
            issue.setPortraitThumbnailImageUrl(makeAbsolute(thumbnailsJson.getString("pt_266")));
        }
        if (thumbnailsJson.has("pt_456") && AppStudioCore.getInstance().isSmallTablet()) {
            issue.setPortraitThumbnailImageUrl(makeAbsolute(thumbnailsJson.getString("pt_456")));
        }
    }

    /**
     * updateLandscapeImages sets the Landscape images for use downstream
     * @param thumbnailsJson
     * @param issue
     * @throws JSONException
     */
    private void updateLandscapeImages(JSONObject thumbnailsJson, Issue issue) throws JSONException {
        // The same override order as the portrait images: "ln_450" over "landscape", then "ln_620"
        // on small tablets.
        if (thumbnailsJson.has("landscape")) {
            issue.setLandscapeThumbnailImageUrl(makeAbsolute(thumbnailsJson.getString("landscape")));
        }
        if (thumbnailsJson.has("ln_450")) {
            issue.setLandscapeThumbnailImageUrl(makeAbsolute(thumbnailsJson.getString("ln_450")));
        }
        if (thumbnailsJson.has("ln_620") && AppStudioCore.getInstance().isSmallTablet()) {
            issue.setLandscapeThumbnailImageUrl(makeAbsolute(thumbnailsJson.getString("ln_620")));
        }
    }

    /**
     * The hooks run in this order: beforeProcessIssues, postProcessIssue for each issue,
     * afterProcessIssues, postProcessSubscription for each subscription, and postProcessConfigRoot
     * last, all inside the transaction.
     */
    protected void beforeProcessIssues(SQLiteDatabase db, HashMap<String, Issue> currentIssues) {
        // NO-OP by default
    }

    protected void afterProcessIssues(SQLiteDatabase db, List<Issue> issues) {
        // NO-OP by default
    }

    protected void postProcessIssue(SQLiteDatabase db, JSONObject jsonItem, Issue issue) {
        // NO-OP by default
    }

    protected void postProcessSubscription(SQLiteDatabase db, JSONObject jsonItem, Subscription subscription) {
        // NO-OP by default
    }

    protected void postProcessConfigRoot(SQLiteDatabase db, JSONObject jsonRoot){
        // NO-OP by default
    }

    /**
     * Subclasses supply the JSON text; failures here are wrapped like any other error.
     */
    protected abstract ConfigTokener getApplicationConfigurationJsonTokener() throws ConfigurationException;

    /**
     * Keeps the original string so that, after parsing, the exact source can be stored in the
     * config.
     */
    public static class ConfigTokener extends JSONTokener {
        String jsonSource;
        public ConfigTokener(String in) {
            super(in);
            jsonSource = in;
        }

        public String getJsonSource() {
            return jsonSource;
        }
    }
}
