package com.tapcrowd.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The request of an operation: the form parameters sent to the server, or the SQL of a local
 * query; agenda requests may carry the id of a session to add afterwards.
 */
public class QuestionRequestObject implements Parcelable {

    private final List<ParcelableNameValuePair> parameters;
    /** Sends the parameters in the URL of a GET request instead of a POST body. */
    private final boolean getRequest;
    private final String sql;
    /**
     * The only mutable field; AgendaService returns it as sessionIdToAdd after a removal.
     */
    private String speakerId;

    public QuestionRequestObject(List<ParcelableNameValuePair> parameters, boolean getRequest) {
        this.parameters = parameters;
        this.getRequest = getRequest;
        // A form request has no SQL, so getSql returns null.
        this.sql = null;
    }

    public QuestionRequestObject(String sql) {
        // Empty rather than null, so getParameter and parcelling also work on a SQL request.
        this.parameters = new ArrayList<>();
        this.getRequest = false;
        this.sql = sql;
    }

    public List<ParcelableNameValuePair> getParameters() {
        return parameters;
    }

    /** The value of the first parameter of that name, or null. */
    public String getParameter(String name) {
        for (ParcelableNameValuePair pair : parameters) {
            // Names are compared case-sensitively; with a repeated name, the first value wins.
            if (pair.getName().equals(name)) {
                return pair.getValue();
            }
        }
        return null;
    }

    public boolean isGetRequest() {
        return getRequest;
    }

    public String getSql() {
        return sql;
    }

    public String getSpeakerId() {
        return speakerId;
    }

    public void setSpeakerId(String speakerId) {
        this.speakerId = speakerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reading constructor: parameters, GET flag, SQL, speaker
        // id.
        dest.writeTypedList(parameters);
        // The flag travels as 1 or 0.
        dest.writeInt(getRequest ? 1 : 0);
        dest.writeString(sql);
        dest.writeString(speakerId);
    }

    private QuestionRequestObject(Parcel source) {
        parameters = source.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        getRequest = source.readInt() == 1;
        sql = source.readString();
        speakerId = source.readString();
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel source) {
            return new QuestionRequestObject(source);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
