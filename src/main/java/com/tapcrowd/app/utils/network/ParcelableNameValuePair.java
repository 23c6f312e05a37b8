/*
 * Holds one request parameter as a name and value that can pass through a Parcel, which lets
 * request lists travel inside AsyncInputOperations. HttpClient skips any pair whose value is null
 * when it encodes.
 */
package com.tapcrowd.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One form parameter of a server request.
 */
public class ParcelableNameValuePair implements Parcelable {

    private final String name;
    private final String value;

    public ParcelableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written before the value, and createFromParcel reads them in the same order.
        // writeString also handles null.
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel source) {
            // Java's left-to-right argument evaluation makes the first readString the name.
            return new ParcelableNameValuePair(source.readString(), source.readString());
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
