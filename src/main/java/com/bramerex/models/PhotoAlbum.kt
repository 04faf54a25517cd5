/*
 * Holds one album photo record and lets Android pass it between components as a Parcel. The
 * secondary constructor reads the fields in exactly the order writeToParcel writes them, so the
 * two must change together.
 */
package com.bramerex.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class PhotoAlbum(
    val id: Long? = null,

    val file: String,

    val photoType: ImageAlbumType,

    val date: Date,

    val orientation: ExifOrientation?
) : App, Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as Long?,
        parcel.readString() ?: "",
        ImageAlbumType.toImageAlbumType(parcel.readInt()),
        parcel.readSerializable() as Date,
        with(parcel.readValue(Int::class.java.classLoader) as Int?) {
            this?.run { ExifOrientation.toExifOrientation(this) }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(file)
        parcel.writeInt(photoType.id)
        parcel.writeSerializable(date)
        // The nullable id and orientation go through writeValue, so a null survives the round
        // trip. Orientation travels as its numeric id and is mapped back with
        // ExifOrientation.toExifOrientation.
        parcel.writeValue(orientation?.id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoAlbum> {
        override fun createFromParcel(parcel: Parcel): PhotoAlbum {
            return PhotoAlbum(parcel)
        }

        override fun newArray(size: Int): Array<PhotoAlbum?> {
            return arrayOfNulls(size)
        }
    }
}
