/*
 * Downloads the application configuration from the URL stored on the ApplicationConfig record,
 * runs it through a ConfigParserTask when the body differs from the stored JSON, and broadcasts
 * intents for the outcome. A shared counter tracks outstanding download and parse tasks. When the
 * counter falls back to zero, CONFIGS_READY is sent through the event centre. The class also reads
 * and writes the last viewed issue identifier on the GlobalConfig record, and resumes pending
 * DeleteIssueJob records. It seeds the initial config record when given a URL.
 */
package com.bririlin.appstudio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.config.ConfigParserTask;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.GlobalConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationConfigManager {

    private static final String TAG = "ApplicationConfigManager";

    /**
     * Extra key for the failure message carried by ACTION_APPLICATION_CONFIG_UPDATE_FAILED
     * broadcasts; unlike the action strings below it is a literal rather than built through
     * getIntentNamespace.
     */
    public static final String EXTRA_KEY_MESSAGE_FOR_ACTION_APPLICATION_CONFIG_UPDATE_FAILED = "appstudio.intent.action.ACTION_APPLICATION_CONFIG_UPDATE_FAILED.message";
    public static final String ACTION_APPLICATION_CONFIG_UPDATED = AppStudioCore.getIntentNamespace("intent.action.APPLICATION_CONFIG_UPDATED");
    public static final String ACTION_APPLICATION_CONFIG_UPDATE_FAILED = AppStudioCore.getIntentNamespace("intent.action.ACTION_APPLICATION_CONFIG_UPDATE_FAILED");
    public static final String ACTION_APPLICATION_CONFIG_REFRESHED = AppStudioCore.getIntentNamespace("intent.action.APPLICATION_CONFIG_REFRESHED");
    /**
     * Event name sent through the event centre each time the outstanding task count drops to
     * exactly zero.
     */
    public static final String CONFIGS_READY = "CONFIGS_READY";

    //Member Variable
    protected Context mContext;
    /**
     * Count of download and parse tasks in flight: raised in the ConfigDownloaderTask constructor
     * and in createConfigParserTask, lowered in their onPostExecute.
     */
    protected AtomicInteger mConfigCnt = new AtomicInteger(0);
    /**
     * Static, so every manager instance reads and writes the same value through the instance
     * setter and getter below.
     */
    public static PublicationInfo mLastViewedPublication = null;




    public ApplicationConfigManager (Context context){
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
    
    public void setLastViewedPublicationInfo(PublicationInfo pubInfo){
    	mLastViewedPublication = pubInfo;
    }
    public PublicationInfo getLastViewedPublicationInfo(){
    	return mLastViewedPublication;
    }

    /**
     * Registers the one receiver under three separate filters, so it gets refreshed, updated and
     * failed actions alike.
     */
    public void registerForApplicationConfigJsonUpdates(BroadcastReceiver receiver){
        mContext.registerReceiver(receiver, new IntentFilter(ACTION_APPLICATION_CONFIG_REFRESHED));
        mContext.registerReceiver(receiver, new IntentFilter(ACTION_APPLICATION_CONFIG_UPDATED));
        mContext.registerReceiver(receiver, new IntentFilter(ACTION_APPLICATION_CONFIG_UPDATE_FAILED));
    }

    /**
     * A single unregisterReceiver call drops the receiver from all three filters; any throwable,
     * such as for a receiver that was never registered, is logged instead of propagated.
     */
    public void unRegisterForApplicationConfigJsonUpdates(BroadcastReceiver receiver){
        try {
            mContext.unregisterReceiver(receiver);
        }catch(Throwable t){
            Log.w(TAG, "Failed to unregister broadcast receiver: " + t.getMessage());
        }
    }

    /**
     * Resolves through the passed context, not mContext.
     */
    public String getPrimaryConfigUrl(Context context) {
        return ApplicationConfig.getDefaultConfigUrl(context);
    }

    /**
     * Any failure while loading or updating the record is only logged, so callers never see an
     * exception from here.
     */
    public void ensureAppConfigRecordIsUpToDate() {
        try {
            AppStudioCore appStudio = AppStudioCore.getInstance();
            SQLiteDatabase db = appStudio.getWritableDatabase();
            ApplicationConfig config = ApplicationConfig.getRecord(mContext, db);
            config.ensureAppConfigRecordIsUpToDate(mContext, db);
        }catch(Throwable t){
            Log.w(TAG, "Failed to ensure that app config record is up to date");
        }
    }

    protected void incrementTaskCount(){
        mConfigCnt.incrementAndGet();
    }

    /**
     * Only the transition to exactly zero sends the event. Example: the downloader raises the
     * count to 1, an HTTP 200 starts a parser (2), the downloader finishes (1), the parser
     * finishes (0) and CONFIGS_READY is sent once.
     */
    protected void decrementTaskCount(){
        if (mConfigCnt.decrementAndGet() == 0 ){
            AppStudioCore.getEventCentre().send(ApplicationConfigManager.CONFIGS_READY);
        }
    }

    /**
     * Unlike the other database helpers here, a DatabaseException is rethrown unchecked rather
     * than logged.
     */
    public void requestRefreshApplicationConfig(){

        try {
            AppStudioCore appStudio = AppStudioCore.getInstance();
            SQLiteDatabase db = appStudio.getWritableDatabase();
            ApplicationConfig appConfig = ApplicationConfig.getRecord(mContext, db);
            ConfigDownloaderTask downloader = new ConfigDownloaderTask(appConfig);
            downloader.execute();
        }catch(DatabaseException dbe){
            throw new RuntimeException(dbe);
        }
    }

    /**
     * doInBackground runs on a worker thread; onPostExecute, and so the broadcasts and count
     * changes, runs on the main thread.
     */
    protected class ConfigDownloaderTask extends AsyncTask<Void, Void, DownloadResults<String>> {

        private ApplicationConfig config;

        /**
         * The count is raised at construction, not at execute, so every constructed task must be
         * executed for the count to come back to zero.
         */
        public ConfigDownloaderTask(ApplicationConfig config){
            this.config = config;
            incrementTaskCount();
        }


        @Override
        protected DownloadResults<String> doInBackground(Void... voids) {
            //This is what executes in the background thread.
            String configUrl = config.getUrl();

            Log.e(TAG, "Downloading app config from: " + configUrl);

            // Anonymous subclass that supplies the last-modified date stored on the config record
            // to the downloader; the HTTP_NOT_MODIFIED branch below handles a server reply that
            // nothing changed.
            HttpClientDownloader.HttpClientStringResourceDownloader downloader = new HttpClientDownloader.HttpClientStringResourceDownloader(configUrl){
                @Override
                public Date getLastModifiedDate() {
                    return config.getLastModified();
                }
            };
            return downloader.download();
        }

        @Override
        protected void onPostExecute (DownloadResults<String> results){
            super.onPostExecute(results);

            switch (results.getStatusCode()){
                // A 200 hands the body to parseAndSaveConfig, which may start a parser and raise
                // the count before the decrement below.
                case HttpURLConnection.HTTP_OK:
                    parseAndSaveConfig(config, results.getData());

                    break;
                // A 304 skips parsing. Listeners still get a refreshed broadcast, and pending
                // delete jobs are resumed only when the constant flag is on.
                case HttpURLConnection.HTTP_NOT_MODIFIED:

                    broadcastConfigRefreshed();
                    if (Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON){
                        ensureRedundantContentRemoved();
                    }
                    break;
                // Any other status sends the failure broadcast with the status message and then a
                // refreshed broadcast, so listeners waiting for a refresh still hear one.
                default:
                    broadcastConfigUpdateError(results.getStatusMessage());
                    broadcastConfigRefreshed();
            }

            // Must stay after the switch. In the HTTP_OK case the parser task has already raised
            // the count, so it never touches zero between download and parse.
            decrementTaskCount();
        }
    }

    /**
     * A null body only logs and sends no broadcast. A body equal to the stored JSON sends only a
     * refreshed broadcast. A different body goes to a parser task, which receives this manager.
     */
    private void parseAndSaveConfig(ApplicationConfig config, String configJson) {

        if (configJson == null){
            Log.w(TAG, "Received an empty application configuration json body with a successful request.");
            return;
        }

        if (!configJson.equals(config.getConfigJson())){
            ConfigParserTask parser = createConfigParserTask(config, configJson);
            parser.execute();

        } else {
            broadcastConfigRefreshed();
        }
    }

    /**
     * Overridable factory that raises the count before returning the task and lowers it after the
     * parser's own onPostExecute. An override must keep this pairing, or CONFIGS_READY fires early
     * or never.
     */
    protected ConfigParserTask createConfigParserTask(ApplicationConfig config, String configJson){
        incrementTaskCount();
        return new ConfigParserTask(this, config, configJson){
            @Override
            protected void onPostExecute(List<Issue> results) {
                super.onPostExecute(results);
                decrementTaskCount();
            }
        };
    }

    /**
     * The extra carries the hash code of the current AppStudioCore instance.
     */
    public void broadcastConfigUpdated() {

        Intent intent = new Intent(ACTION_APPLICATION_CONFIG_UPDATED);
        intent.putExtra("APPSTUDIO_INSTANCE_HASH", AppStudioCore.getInstance().hashCode());
        mContext.sendBroadcast(intent);
    }

    public void broadcastConfigRefreshed() {

        Intent intent = new Intent (ACTION_APPLICATION_CONFIG_REFRESHED);
        mContext.sendBroadcast(intent);
    }

    public void broadcastConfigUpdateError(String message) {

        Intent intent = new Intent (ACTION_APPLICATION_CONFIG_UPDATE_FAILED);
        intent.putExtra(EXTRA_KEY_MESSAGE_FOR_ACTION_APPLICATION_CONFIG_UPDATE_FAILED, message);
        mContext.sendBroadcast(intent);
    }

    /**
     * Walks every stored DeleteIssueJob. Jobs in state 0 are resolved to an Issue and run as a
     * full DeleteIssueTask via execute. All other jobs call deleteContentsOnSdCard directly on the
     * calling thread with the job's stored path.
     */
    public void ensureRedundantContentRemoved(){

        List<DeleteIssueJob> incomplete = DeleteIssueJob.getAll();

        Iterator<DeleteIssueJob> dJobIter = incomplete.iterator();
        while (dJobIter.hasNext()){

            DeleteIssueJob job = dJobIter.next();

            // Jobs that have not started yet run as a full delete task
            if (job.getIssueDeleteState() == 0) {

                SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
                Issue issue = Issue.issueForIdentifier(db, job.issueIdentifier, true);

                DeleteIssueTask deleteIssueTask = new DeleteIssueTask(true);
                deleteIssueTask.execute(issue);
                continue;
            }

            DeleteIssueTask deleteIssueTask = new DeleteIssueTask(true);
            deleteIssueTask.setCurrentDeleteIssueJob(job);
            deleteIssueTask.deleteContentsOnSdCard(job.issuePath);
        }
    }

    /**
     * Returns null when no identifier is stored or when reading the GlobalConfig record throws.
     */
    public String getLastViewedIssueIdentifier(Context context, SQLiteDatabase db){

        String lastViewedIssueIdentifier = null;

        try {

            GlobalConfig globalConfig = GlobalConfig.getRecord(context,db);
            lastViewedIssueIdentifier = globalConfig.getLastViewedIssueIdentifier();

        }catch(Throwable t){
            Log.w(TAG, "Failed to get last viewed issue identifier", t);
        }
        return lastViewedIssueIdentifier;
    }

    /**
     * Reads, updates and saves the GlobalConfig record; failures are logged, not thrown.
     */
    public void setLastViewedIssueIdentifier(Context context, SQLiteDatabase db, String lastViewedIssueIdentifier){

        try {

            GlobalConfig globalConfig = GlobalConfig.getRecord(context,db);
            globalConfig.setLastViewedIssueIdentifier(lastViewedIssueIdentifier);
            globalConfig.save(db);

        }catch(Throwable t){
            Log.w(TAG, "Failed to save the last visited issue to the global config record", t);
        }
    }

    /**
     * Returns the issue only when an identifier is stored, the issue is found, and its
     * downloadedDate is set; otherwise null.
     */
    public Issue getAvailableLastViewedIssue(Context context){

        SQLiteDatabase readable = AppStudioCore.getInstance().getReadableDatabase();
        String lastViewedIssueIdentifier = getLastViewedIssueIdentifier(context, readable);
        if(lastViewedIssueIdentifier!=null) {
            Issue issue = Issue.issueForIdentifier(readable, lastViewedIssueIdentifier, true);
            if (issue != null && issue.downloadedDate != null) {
                return issue;
            }
        }
        return null;
    }

    /**
     * A null URL skips seeding entirely; a DatabaseException while seeding is logged, not thrown.
     */
    public void seedApplicationConfig(SQLiteDatabase db, String url){
        if (url != null){
            try {
                ApplicationConfig.seedInitialRecord(db, url);
            }catch(DatabaseException dbe){
                Log.e(TAG, "Failed to seed the application config.", dbe);
            }
        }
    }



}
