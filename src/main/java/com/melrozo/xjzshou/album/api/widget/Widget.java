/*
 * A Builder creates the one ColorStateList the widget carries; the Widget travels between screens
 * as a Parcelable, and FolderDialog uses the selector to tint its check marks on API 21 and up.
 */
package com.melrozo.xjzshou.album.api.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.melrozo.xjzshou.R;

/**
 * Look of the album screens: the colours of the check boxes on media items.
 */
public class Widget implements Parcelable {

    private ColorStateList mMediaItemCheckSelector;

    /**
     * Only the Builder constructs from scratch; the other constructor rebuilds from a Parcel.
     */
    private Widget(Builder builder) {
        this.mMediaItemCheckSelector = builder.mMediaItemCheckSelector;
    }

    /**
     * Dark style: white check boxes over the pictures, the app's main colour when checked.
     */
    public static Builder newDarkBuilder(Context context) {
        return new Builder(context);
    }

    public ColorStateList getMediaItemCheckSelector() {
        return mMediaItemCheckSelector;
    }

    /**
     * Must read exactly what writeToParcel writes: a single Parcelable.
     */
    protected Widget(Parcel in) {
        mMediaItemCheckSelector = in.readParcelable(ColorStateList.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mMediaItemCheckSelector, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Widget> CREATOR = new Creator<Widget>() {
        @Override
        public Widget createFromParcel(Parcel in) {
            return new Widget(in);
        }

        @Override
        public Widget[] newArray(int size) {
            return new Widget[size];
        }
    };

    public static class Builder {
        private ColorStateList mMediaItemCheckSelector;

        private Builder(Context context) {
            // A ColorStateList takes the first state set that matches: checked gives the main
            // colour, and the empty set, placed last, matches every other state and gives white.
            // Swapping the rows would make every state white.
            mMediaItemCheckSelector = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{ContextCompat.getColor(context, R.color.t_mian_color), Color.WHITE});
        }

        /**
         * Stores nothing; returns the builder so calls can still be chained.
         */
        public Builder title(String title) {
            return this;
        }

        public Widget build() {
            return new Widget(this);
        }
    }
}
