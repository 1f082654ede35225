/*
 * Holds one image's width and height, its network and file locations, file name and size, and an
 * optional thumbnail bitmap with its own locations, and lets Android pass it between components as
 * a Parcelable. writeToParcel writes the nine fields, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package com.veltadex.moocmate.core.image;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem implements Parcelable {

    public int width;
    public int height;

    public String netUri = "";

    public String fileUri = "";

    public String fileName = "";

    public int fileSize;

    /**
     * May be null. writeParcelable and readParcelable carry a null bitmap as null, and a non-null
     * one is flattened into the parcel with the other fields.
     */
    public Bitmap thumb;

    public String thumbNetUri = "";

    public String thumbFileUri = "";


    public ImageItem() {

    }

    public ImageItem(String fileUri, String fileName) {
        this.fileUri = fileUri;
        this.fileName = fileName;
    }

    /**
     * The read order must match writeToParcel exactly. Adding, removing or reordering a field on
     * only one side shifts every later read onto the wrong data.
     */
    protected ImageItem(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        netUri = in.readString();
        fileUri = in.readString();
        fileName = in.readString();
        fileSize = in.readInt();
        thumb = in.readParcelable(Bitmap.class.getClassLoader());
        thumbNetUri = in.readString();
        thumbFileUri = in.readString();
    }

    @Override
    public String toString() {
        return "ImageItem{" +
                "width=" + width +
                ", height=" + height +
                ", netUri='" + netUri + '\'' +
                ", fileUri='" + fileUri + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", thumb=" + thumb +
                ", thumbNetUri='" + thumbNetUri + '\'' +
                ", thumbFileUri='" + thumbFileUri + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeString(netUri);
        parcel.writeString(fileUri);
        parcel.writeString(fileName);
        parcel.writeInt(fileSize);
        parcel.writeParcelable(thumb, i);
        parcel.writeString(thumbNetUri);
        parcel.writeString(thumbFileUri);
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
