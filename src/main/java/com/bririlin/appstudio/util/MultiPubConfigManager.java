package com.bririlin.appstudio.util;

import android.content.Context;
import android.os.AsyncTask;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.config.AbstractMultiPubJsonParser;
import com.bririlin.appstudio.config.ConfigurationException;
import com.bririlin.appstudio.db.ApplicationConfig;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Config manager for multi-publication mode: the primary URL (string multi_pub_config_url) serves
 * the publications feed, which is synced into the ApplicationConfig rows; each listed
 * publication's own config feed is then refreshed as in the single-publication case.
 */
public class MultiPubConfigManager extends ApplicationConfigManager {

    private static final String TAG = "MultiPubConfigManager";

    public MultiPubConfigManager(Context context) {
        super(context);
    }

    @Override
    public String getPrimaryConfigUrl(Context context) {
        return context.getString(R.string.multi_pub_config_url);
    }

    @Override
    public void requestRefreshApplicationConfig() {
        new PublicationsRefreshTask(getPrimaryConfigUrl(mContext)).execute();
    }

    /**
     * Downloads and stores the publications feed, then starts one config download per
     * publication. Counted like the base class's tasks, so CONFIGS_READY follows the last of them.
     */
    protected class PublicationsRefreshTask extends AsyncTask<Void, Void, List<ApplicationConfig>> {

        private final String mUrl;
        private String mError;

        public PublicationsRefreshTask(String url) {
            mUrl = url;
            incrementTaskCount();
        }

        @Override
        protected List<ApplicationConfig> doInBackground(Void... voids) {
            DownloadResults<String> results = new HttpClientDownloader.HttpClientStringResourceDownloader(mUrl).download();
            if (results.getStatusCode() != HttpURLConnection.HTTP_OK || results.getData() == null) {
                mError = results.getStatusMessage();
                return null;
            }
            try {
                return new MultiPubJsonParser(results.getData())
                        .parseApplicationConfigurationJson(AppStudioCore.getInstance().getWritableDatabase());
            } catch (ConfigurationException e) {
                Log.e(TAG, "Failed to parse the publications feed", e);
                mError = String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ApplicationConfig> configs) {
            if (configs == null) {
                broadcastConfigUpdateError(mError);
                broadcastConfigRefreshed();
            } else {
                for (ApplicationConfig config : configs) {
                    if (config.getUrl() != null) {
                        new ConfigDownloaderTask(config).execute();
                    }
                }
            }
            decrementTaskCount();
        }
    }

    public static class MultiPubJsonParser extends AbstractMultiPubJsonParser {

        private final String mJson;

        public MultiPubJsonParser(String json) {
            mJson = json;
        }

        @Override
        protected ConfigTokener getApplicationConfigurationJsonTokener() throws ConfigurationException {
            return new ConfigTokener(mJson);
        }
    }
}
