/*
 * Carries an operation id and its request across a Parcel, so the pair can be saved and restored
 * with the loader that runs it. The request may be any Parcelable, and it is written and read with
 * its own creator.
 */
package com.tapcrowd.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An operation for an {@link loaders.AsyncOperationLoader}: its id (the loader id) and its request.
 */
public class AsyncInputOperations implements Parcelable {

    private final int operationId;
    private final Parcelable request;

    public AsyncInputOperations(int operationId, Parcelable request) {
        this.operationId = operationId;
        this.request = request;
    }

    public int getOperationId() {
        return operationId;
    }

    public Parcelable getRequest() {
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, first the int and then the parcelable, must match the read order in
        // createFromParcel.
        dest.writeInt(operationId);
        dest.writeParcelable(request, flags);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so readInt runs before readParcelable,
            // as the write order requires. This class's loader is used to find the request's
            // creator.
            return new AsyncInputOperations(source.readInt(), source.readParcelable(AsyncInputOperations.class.getClassLoader()));
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
