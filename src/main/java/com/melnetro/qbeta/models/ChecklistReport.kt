/*
 * One report row keyed by serial, with a text value for each garment part: body color, panels,
 * ribs, twill tape, draw cord, zipper, embellishment and others. The parcel constructor reads in
 * the same order writeToParcel writes, and ChecklistDataReport parcels lists of these rows through
 * CREATOR.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class ChecklistReport() : Parcelable {
    var serial: Int? = null
    var bodyColor: String? = null
    var panels: String? = null
    var ribs: String? = null
    var twillTape: String? = null
    var drawCord: String? = null
    var zipper: String? = null
    var embellishment: String? = null
    var others: String? = null

    constructor(parcel: Parcel) : this() {
        // serial goes through writeValue and readValue so a null serial survives the round trip,
        // and the eight strings follow as plain readString calls.
        serial = parcel.readValue(Int::class.java.classLoader) as? Int
        bodyColor = parcel.readString()
        panels = parcel.readString()
        ribs = parcel.readString()
        twillTape = parcel.readString()
        drawCord = parcel.readString()
        zipper = parcel.readString()
        embellishment = parcel.readString()
        others = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(serial)
        parcel.writeString(bodyColor)
        parcel.writeString(panels)
        parcel.writeString(ribs)
        parcel.writeString(twillTape)
        parcel.writeString(drawCord)
        parcel.writeString(zipper)
        parcel.writeString(embellishment)
        // This is the last field written, so it must stay paired with the parcel constructor's
        // final readString.
        parcel.writeString(others)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChecklistReport> {
        override fun createFromParcel(parcel: Parcel): ChecklistReport {
            return ChecklistReport(parcel)
        }

        override fun newArray(size: Int): Array<ChecklistReport?> {
            return arrayOfNulls(size)
        }
    }
}
