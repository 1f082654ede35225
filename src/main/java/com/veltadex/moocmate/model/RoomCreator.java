/*
 * Rebuilds Room objects from a Parcel through Room's parcel constructor and creates typed Room
 * arrays; Room exposes it as CREATOR.
 */
package com.veltadex.moocmate.model;

import android.os.Parcel;
import android.os.Parcelable;

final class RoomCreator implements Parcelable.Creator<Room> {
    @Override
    public final Room createFromParcel(Parcel in) {
        return new Room(in);
    }

    @Override
    public final Room[] newArray(int size) {
        return new Room[size];
    }
}
