/*
 * Holds one access token string and carries it through a Parcel so it can travel inside
 * DeviceBean. DeviceHTTPUtil fills it with Gson, which maps the JSON key "access_token" onto the
 * field of the same name, so the field name must stay as it is.
 */
package com.valterix.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A camera's access token, carried inside DeviceBean.
 */
public class TokenBean implements Parcelable {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }

    public TokenBean() {
    }

    /**
     * Reads back the single string writeToParcel writes; a null token is written and read as null.
     */
    protected TokenBean(Parcel in) {
        access_token = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
    }

    public static final Creator<TokenBean> CREATOR = new Creator<TokenBean>() {
        @Override
        public TokenBean createFromParcel(Parcel in) {
            return new TokenBean(in);
        }

        @Override
        public TokenBean[] newArray(int size) {
            return new TokenBean[size];
        }
    };
}
