/*
 * Parcelable holder of one style comment, so a list of them can travel with the audit between
 * screens; all four strings may be null.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One comment on an audit's style as listed with the audit: who wrote it, when, the text and the
 * writer's picture.
 */
class StyleComments() : Parcelable {
    var user: String? = null
    var date: String? = null
    var comments: String? = null
    var picture: String? = null

    /**
     * Reads in the order writeToParcel writes: user, date, comments, picture; changing one means
     * changing both.
     */
    constructor(parcel: Parcel) : this() {
        user = parcel.readString()
        date = parcel.readString()
        comments = parcel.readString()
        picture = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user)
        parcel.writeString(date)
        parcel.writeString(comments)
        parcel.writeString(picture)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so it is the static field Android uses to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<StyleComments> {
        override fun createFromParcel(parcel: Parcel): StyleComments {
            return StyleComments(parcel)
        }

        override fun newArray(size: Int): Array<StyleComments?> {
            return arrayOfNulls(size)
        }
    }
}
