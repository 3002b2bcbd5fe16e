/*
 * Holds one consent mode as a key/value string pair with a selection flag, and flattens it into an
 * Android Parcel so it can pass between components. writeToParcel writes key then value, and both
 * the Parcel constructor and readFromParcel read them back in that same order.
 */
package com.melvadex.libsmileid.core.consent.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BVNConsentMode implements Parcelable {

    private String key;
    private String value;
    /**
     * This flag is not written to the parcel, so an instance rebuilt from a Parcel always starts
     * with selected false.
     */
    private boolean selected;

    public BVNConsentMode(String key, String value) {
        this.key = key;
        this.value = value;
    }

    protected BVNConsentMode(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public static final Creator<BVNConsentMode> CREATOR = new Creator<BVNConsentMode>() {
        @Override
        public BVNConsentMode createFromParcel(Parcel in) {
            return new BVNConsentMode(in);
        }

        @Override
        public BVNConsentMode[] newArray(int size) {
            return new BVNConsentMode[size];
        }
    };

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    public void readFromParcel(Parcel in) {
        key = in.readString();
        value = in.readString();
    }
}
