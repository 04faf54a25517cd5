/*
 * Immutable video record that can travel through Android Parcels: writeToParcel writes id, storage
 * type id, path, name and creation date, and the Parcel constructor reads them back in that same
 * order.
 */
package com.bramerex.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Video(
        val id: Long = 0,
        val storageType: StorageVideo,
        val path: String,
        val name: String?,
        val created: Date
) : App, Parcelable {

    /**
     * Reads must follow the write order exactly; a null path read back becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            StorageVideo.toStorageVideo(parcel.readInt()),
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readSerializable() as Date
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        // Stored as its int id; StorageVideo.toStorageVideo turns it back into a StorageVideo.
        parcel.writeInt(storageType.id)
        parcel.writeString(path)
        parcel.writeString(name)
        parcel.writeSerializable(created)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel): Video {
            return Video(parcel)
        }

        override fun newArray(size: Int): Array<Video?> {
            return arrayOfNulls(size)
        }
    }
}
