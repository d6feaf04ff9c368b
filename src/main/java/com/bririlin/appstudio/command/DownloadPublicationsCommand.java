package com.bririlin.appstudio.command;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import com.bririlin.appstudio.R;
import com.bririlin.appstudio.util.download.AbstractResponseHandler;
import com.bririlin.appstudio.util.download.ProgressMessage;
import com.bririlin.appstudio.util.download.StringResponseHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Runs an authenticated GET off the main thread and reports the outcome through mHandler to the
 * DownloadPublicationsHandler.
 */
public class DownloadPublicationsCommand {
    /**
     * Both values are negative so they can't collide with real HTTP status codes carried in the
     * same arg1.
     */
    public static final int HTTP_FAILURE = -1000;
    public static final int HTTP_PROGRESS = -2000;

    protected Context mContext;
    protected URI mDownloadPublicationsUri;
    protected DownloadPublicationsHandler mDownloadPublicationsHandler;
    protected AbstractResponseHandler mResponseHandler;
    protected volatile boolean mProgressEnded;
    protected ProgressMessage mProgressMessage;

    /**
     * Progress messages arrive here but are dropped. Only HTTP_OK reports success. Every other
     * code, including HTTP_FAILURE, is passed to handleFailure with its text.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int responseCode = msg.arg1;
            String result = msg.obj.toString();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                mDownloadPublicationsHandler.handleSuccess(result);
            } else if (responseCode != HTTP_PROGRESS) {
                mDownloadPublicationsHandler.handleFailure(responseCode, result);
            }
        }
    };

    public DownloadPublicationsCommand(Context context, URI downloadPublicationsUri, DownloadPublicationsHandler downloadPublicationsHandler) {
        this.mContext = context;
        this.mDownloadPublicationsUri = downloadPublicationsUri;
        this.mDownloadPublicationsHandler = downloadPublicationsHandler;
    }

    /**
     * Fetches content from the URI.
     */
    @SuppressWarnings("unchecked")
    public void execute(final String encodedAppStudioLoginString) {
        new AsyncTask() {
            /**
             * Invoked on a background thread to fetch the publications content
             *
             * @return null in all cases, any response data gets set in the handlers instead.
             */
            @Override
            protected Object doInBackground(Object... params) {
                mResponseHandler = new StringResponseHandler();
                Messenger messenger = new Messenger(mHandler);
                HttpURLConnection urlConnection = null;
                mProgressMessage = new ProgressMessage();
                // The callback only updates the shared ProgressMessage; the polling thread does
                // the sending.
                mResponseHandler.setProgressHandler(new AbstractResponseHandler.Progress() {
                    @Override
                    public void handleProgress(long current, long total, int percent) {
                        mProgressMessage.current = current;
                        mProgressMessage.total = total;
                        mProgressMessage.percent = percent;
                    }
                });

                try {
                    // The connection is built before polling starts, so a failure here sends a
                    // failure message but no progress messages.
                    urlConnection = getDownloadPublicationsRequest(encodedAppStudioLoginString);
                    startProgressMessages(messenger);
                    mResponseHandler.handleResponse(urlConnection, messenger);
                    // Also called in finally, so polling ends on the error paths too. Calling it
                    // twice is harmless because it only sets a flag.
                    stopProgressMessages();

                } catch (IOException e) {
                    // Network error, report that the host could not be reached
                    String message = mContext.getString(R.string.httpclient_error_no_route_to_host);
                    // An IOException gets the no-route text, anything else the default text; both
                    // are sent as HTTP_FAILURE.
                    mResponseHandler.sendMessage(HTTP_FAILURE, message, messenger);

                } catch (Throwable e) {
                    String message = mContext.getString(R.string.httpclient_error_default);
                    mResponseHandler.sendMessage(HTTP_FAILURE, message, messenger);

                } finally {
                    stopProgressMessages();

                    // This is null when building the request threw.
                    if (urlConnection != null) {
                        // Close the connection
                        urlConnection.disconnect();
                    }
                }
                // We don't have any results to return from this bit of code as mResponseHandler
                // posts events to handlers, it's up to them to determine if the results were
                // successful.
                return null;
            }
        }.execute();
    }

    /**
     * Sends the current mProgressMessage as HTTP_PROGRESS right away and then about once a second
     * until stopProgressMessages sets the flag. wait(1000) uses the Runnable's own monitor, which
     * nothing notifies, so it acts as a sleep. Interrupts are ignored, and a stop can take up to a
     * second to be seen.
     */
    protected void startProgressMessages(final Messenger messenger){
        mProgressEnded = false;
        new Thread(new Runnable(){
            public void run(){
                while (!mProgressEnded){
                    if(mProgressMessage != null){
                        mResponseHandler.sendMessage(HTTP_PROGRESS, mProgressMessage, messenger);
                    }

                    synchronized (this) {
                        try {
                            this.wait(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }).start();
    }

    protected void stopProgressMessages(){
        mProgressEnded = true;
    }

    protected HttpURLConnection getDownloadPublicationsRequest(String encodedAppStudioLoginString) throws IOException {

        URL downloadURL = new URL(mDownloadPublicationsUri.toString());
        HttpURLConnection urlConnection = (HttpURLConnection) downloadURL.openConnection();

        // Headers
        urlConnection.setRequestMethod("GET");
        // The argument is appended as-is after "Basic ", so it must already be encoded
        // credentials.
        urlConnection.setRequestProperty("Authorization", "Basic " + encodedAppStudioLoginString);

        return urlConnection;
    }

    /**
     * An interface to implement for receiving HTTP Response information when it completes.
     */
    public interface DownloadPublicationsHandler {

        /**
         * Called when the process has completed successfully.  The results are passed in.
         *
         * @param result The contents of the HTTP response as a string.
         */
        void handleSuccess(String result);

        /**
         * Called when the process has completed with an error.
         *
         * @param statusCode The HTTP status code.
         * @param result     The contents of the HTTP response as a string.
         */
        void handleFailure(int statusCode, String result);

        /**
         * Called when the process was explicitly cancelled.
         */
        void handleCancelled();

        /**
         * Called as progress events have happened.
         * @param result The progress information.
         */
        void handleProgress(Parcelable result);
    }
}
