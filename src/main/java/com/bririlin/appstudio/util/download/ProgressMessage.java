/*
 * Carries download progress across a Parcel as two longs and an int, written and read in the same
 * order.
 */
package com.bririlin.appstudio.util.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a download: bytes read, bytes expected (-1 when unknown) and percent done.
 */
public class ProgressMessage implements Parcelable {

    public long current;
    public long total;
    public int percent;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other scrambles the values.
     */
    public static final Parcelable.Creator<ProgressMessage> CREATOR = new Parcelable.Creator<ProgressMessage>() {
        public ProgressMessage createFromParcel(Parcel in) {
            ProgressMessage message = new ProgressMessage();
            message.current = in.readLong();
            message.total = in.readLong();
            message.percent = in.readInt();
            return message;
        }

        public ProgressMessage[] newArray(int size) {
            return new ProgressMessage[size];
        }
    };

    /**
     * Used by CREATOR; all fields start at 0 until set.
     */
    public ProgressMessage() {
    }

    @Override
    public int describeContents() {
        // No file descriptors inside.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(current);
        dest.writeLong(total);
        dest.writeInt(percent);
    }
}
