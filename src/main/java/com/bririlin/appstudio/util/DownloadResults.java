package com.bririlin.appstudio.util;

/**
 * Outcome of a download: the HTTP status (-1 when no response was received), a status message
 * and the data (null unless the status is 200).
 */
public class DownloadResults<T> {

    private final int mStatusCode;
    private final String mStatusMessage;
    private final T mData;

    public DownloadResults(int statusCode, String statusMessage, T data) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
        mData = data;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public T getData() {
        return mData;
    }
}
