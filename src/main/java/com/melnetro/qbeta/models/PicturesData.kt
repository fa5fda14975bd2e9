/*
 * Parcelable holder of a picture's strings, so pictures can be passed between screens; any of the
 * three may be null.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One report picture: its URL (url or picture, as the section sends it) and an optional caption.
 */
class PicturesData() : Parcelable {
    var url: String? = null
    var picture: String? = null
    var caption: String? = null

    /**
     * Reads in the order writeToParcel writes: url, picture, caption; changing one means changing
     * both.
     */
    constructor(parcel: Parcel) : this() {
        url = parcel.readString()
        picture = parcel.readString()
        caption = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(picture)
        parcel.writeString(caption)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so it is the static field Android uses to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<PicturesData> {
        override fun createFromParcel(parcel: Parcel): PicturesData {
            return PicturesData(parcel)
        }

        override fun newArray(size: Int): Array<PicturesData?> {
            return arrayOfNulls(size)
        }
    }
}
