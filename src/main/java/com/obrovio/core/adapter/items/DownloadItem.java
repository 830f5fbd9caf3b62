/*
 * Parcelable download list entry holding an item title, a title, a progress value capped at 100, a
 * description and an app id. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must change
 * together. The constructors each fill a different subset of fields and leave the rest at their
 * defaults. toArray turns a Parcelable array read back from a Parcel into a typed DownloadItem
 * array.
 */
package com.obrovio.core.adapter.items;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {
    String mItemTitle = "";
    /**
     * Unlike the other strings, the title has no default and stays null when a constructor does
     * not set it.
     */
    String mTitle;
    int mProgress = 0;
    String mDescription = "";
    long mAppId = 0;

    final int MAX_PROGRESS = 100;

    public DownloadItem(){}

    /**
     * Reads in exactly the order writeToParcel writes; reading progress before description, for
     * example, would misread every later field.
     */
    public DownloadItem(Parcel in){
        mItemTitle = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mProgress = in.readInt();
        mAppId = in.readLong();
    }

    public DownloadItem(String title, int progress){
        mTitle = title;
        mProgress = progress;
    }

    public DownloadItem(String title, String description){
        mTitle = title;
        mDescription = description;
    }

    public DownloadItem(String itemTitle, String title, int progress){
        mItemTitle = itemTitle;
        mTitle = title;
        mProgress = progress;
    }

    public DownloadItem(String title, int progress, String description){
        mTitle = title;
        mProgress = progress;
        mDescription = description;
    }

    public DownloadItem(String title){
        mTitle = title;
    }

    public DownloadItem(String itemTitle, String title, String description){
        mItemTitle = itemTitle;
        mTitle = title;
        mDescription = description;
    }

    public DownloadItem(String itemTitle, String title, int progress, String description){
        mItemTitle = itemTitle;
        mTitle = title;
        mProgress = progress;
        mDescription = description;
    }

    public DownloadItem(String itemTitle, String title, int progress, String description, long appId){
        mItemTitle = itemTitle;
        mTitle = title;
        mProgress = progress;
        mDescription = description;
        mAppId = appId;
    }


    public String getItemTitle(){return mItemTitle;}

    public void setItemTitle(String itemTitle) {mItemTitle = itemTitle;}

    public int getProgress(){return mProgress;}

    /**
     * Only the upper bound is applied: 150 is stored as 100, while values below zero are stored as
     * given.
     */
    public void setProgress(int progress){
        if(progress > MAX_PROGRESS) mProgress = MAX_PROGRESS;
        else mProgress = progress;
    }

    public String getTitle(){return mTitle;}

    public void setTitle(String title){mTitle = title;}

    public String getDescription(){return mDescription;}

    public void setDescription(String description){mDescription = description;}

    public long getAppId() {return mAppId;}

    public void setAppId(long appId) {mAppId = appId;}

    /**
     * Adds first and caps afterwards, so 90 plus 25 gives 115, which is stored as 100.
     */
    public void incrementProgress(int increment){
        mProgress += increment;
        if(mProgress > MAX_PROGRESS) mProgress = MAX_PROGRESS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mItemTitle);
        out.writeString(mTitle);
        out.writeString(mDescription);
        out.writeInt(mProgress);
        out.writeLong(mAppId);
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

    /**
     * Each element is cast, so an element that is not a DownloadItem throws ClassCastException,
     * and a null array throws when its length is read.
     */
    public static DownloadItem[] toArray(Parcelable[] items){
        int size = items.length;
        DownloadItem[] array = new DownloadItem[items.length];
        for(int i = 0; i < size; i++)
            array[i] = (DownloadItem) items[i];

        return array;
    }
}
