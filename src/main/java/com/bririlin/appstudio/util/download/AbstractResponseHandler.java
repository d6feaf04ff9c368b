package com.bririlin.appstudio.util.download;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bririlin.appstudio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads an HTTP response, reporting progress while reading, and sends one final Message with
 * arg1 = HTTP status and obj = the converted body.
 */
public abstract class AbstractResponseHandler {

    private static final String TAG = "AbstractResponseHandler";

    public interface Progress {
        void handleProgress(long current, long total, int percent);
    }

    protected Progress mProgress;

    public void setProgressHandler(Progress progress) {
        mProgress = progress;
    }

    /**
     * Reads the body (the error stream for statuses of 400 and above) and sends it.
     */
    public void handleResponse(HttpURLConnection connection, Messenger messenger) throws IOException {
        int status = connection.getResponseCode();
        InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
        byte[] body = (in != null) ? read(in, connection.getContentLength()) : new byte[0];
        sendMessage(status, convert(body), messenger);
    }

    /**
     * Turns the raw body into the message payload; must not return null.
     */
    protected abstract Object convert(byte[] body) throws IOException;

    public void sendMessage(int code, Object payload, Messenger messenger) {
        Message message = Message.obtain();
        message.arg1 = code;
        message.obj = payload;
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.w(TAG, "Failed to send message " + code, e);
        }
    }

    private byte[] read(InputStream in, long total) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long current = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                current += read;
                if (mProgress != null) {
                    int percent = (total > 0) ? (int) (current * 100 / total) : 0;
                    mProgress.handleProgress(current, total, percent);
                }
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
