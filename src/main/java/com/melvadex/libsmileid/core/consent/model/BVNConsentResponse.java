/*
 * Models the server reply to a consent request. Gson fills message, success, session id, code,
 * signature, timestamp and error from the named JSON keys, while modes has no annotation and is
 * usually set separately through setModes. The object can be flattened into a Parcel, and
 * writeToParcel, the Parcel constructor and readFromParcel must all walk the fields in one shared
 * order, which differs from the declaration order.
 */
package com.melvadex.libsmileid.core.consent.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BVNConsentResponse implements Parcelable {

    @SerializedName("message")
    private String message;
    @SerializedName("success")
    private boolean success;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("code")
    private String code;
    @SerializedName("signature")
    private String signature;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("error")
    private String error;
    private List<BVNConsentMode> modes;


    public BVNConsentResponse() {
        super();
    }

    protected BVNConsentResponse(Parcel in) {
        message = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, matching the writeByte call
        // in writeToParcel.
        success = in.readByte() != 0;
        sessionId = in.readString();
        modes = new ArrayList<>();
        // readList needs the BVNConsentMode class loader to recreate each element through that
        // class's CREATOR.
        in.readList(modes, BVNConsentMode.class.getClassLoader());
        signature = in.readString();
        timestamp = in.readString();
        error = in.readString();
        code = in.readString();
    }

    public static final Creator<BVNConsentResponse> CREATOR = new Creator<BVNConsentResponse>() {
        @Override
        public BVNConsentResponse createFromParcel(Parcel in) {
            return new BVNConsentResponse(in);
        }

        @Override
        public BVNConsentResponse[] newArray(int size) {
            return new BVNConsentResponse[size];
        }
    };

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public List<BVNConsentMode> getModes() {
        return modes;
    }

    public void setModes(List<BVNConsentMode> modes) {
        this.modes = modes;
    }

    public String getSession_id() {
        return sessionId;
    }

    public String getSignature() {
        return signature;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(sessionId);
        // The list sits between the session id and the signature, so any reader must consume it at
        // this same position.
        dest.writeList(modes);
        dest.writeString(signature);
        dest.writeString(timestamp);
        dest.writeString(error);
        dest.writeString(code);
    }

    public void readFromParcel(Parcel in) {
        message = in.readString();
        success = in.readByte() != 0;
        sessionId = in.readString();
        modes = new ArrayList<>();
        in.readList(modes, BVNConsentMode.class.getClassLoader());
        signature = in.readString();
        timestamp = in.readString();
        error = in.readString();
        code = in.readString();
    }
}
