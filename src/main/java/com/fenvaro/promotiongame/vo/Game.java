/*
 * Game is one promoted game. Gson fills it from JSON through the @SerializedName keys, and it is
 * passed between Android components as a Parcelable. Two games are equal when both their id and
 * url match. The hash uses only the id, so equal games always hash the same. The parcel write
 * order and the read order must stay aligned field by field.
 */
package com.fenvaro.promotiongame.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Game implements Parcelable {
    /**
     * Source-retention IntDef: only lint checks it. The orientation field still accepts any int at
     * runtime.
     */
    @IntDef({ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientation {
    }

    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    @SerializedName("id")
    private int mId;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("iconUrl")
    private String mIconUrl;
    @SerializedName("adUrl")
    private String mAdUrl;
    @SerializedName("orientation")
    private int mOrientation;

    /**
     * Only id and orientation are set here, so url, title, iconUrl and adUrl start as null.
     */
    public Game(int id, int orientation) {
        this.mId = id;
        this.mOrientation = orientation;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Game)) return false;
        Game otherGame = (Game) obj;
        String otherUrl = otherGame.getUrl();
        int otherId = otherGame.getId();
        // TextUtils.equals treats two null urls as equal, so two games with no url and the same id
        // are equal.
        return TextUtils.equals(otherUrl, getUrl()) && otherId == getId();
    }

    public String getAdUrl() {
        return mAdUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public int getId() {
        return mId;
    }

    @Orientation
    public int getOrientation() {
        return mOrientation;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public int hashCode() {
        // Only the id is hashed. This still agrees with equals, because equal games always share
        // an id.
        return Integer.valueOf(getId()).hashCode();
    }

    public void setAdUrl(String adUrl) {
        this.mAdUrl = adUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setOrientation(@Orientation int orientation) {
        this.mOrientation = orientation;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (id, url, title, icon, orientation, ad) must match Game(Parcel) exactly.
        // Swapping two writes of the same type would silently swap the values.
        dest.writeInt(this.mId);
        dest.writeString(this.mUrl);
        dest.writeString(this.mTitle);
        dest.writeString(this.mIconUrl);
        dest.writeInt(this.mOrientation);
        dest.writeString(this.mAdUrl);
    }

    public Game(Parcel in) {
        this.mId = in.readInt();
        this.mUrl = in.readString();
        this.mTitle = in.readString();
        this.mIconUrl = in.readString();
        this.mOrientation = in.readInt();
        this.mAdUrl = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild Game instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
        public Game createFromParcel(Parcel source) {
            return new Game(source);
        }

        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}
