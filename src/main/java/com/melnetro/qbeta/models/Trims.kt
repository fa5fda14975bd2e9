/*
 * Holds eight trim and sewing-trial answers as nullable strings and passes them between Android
 * components as a Parcelable. Because every field is a plain string, order is the only contract:
 * the Parcel constructor reads the eight values in exactly the sequence writeToParcel writes them,
 * and a mismatch would quietly put values into the wrong fields instead of failing.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Trims() : Parcelable {
    var sewingNeedle: String? = null
    var threadType: String? = null
    var threadColors: String? = null
    var embCards: String? = null
    var inspections: String? = null
    var trialEmb: String? = null
    var trialFabric: String? = null
    var trialSizes: String? = null

    constructor(parcel: Parcel) : this() {
        sewingNeedle = parcel.readString()
        threadType = parcel.readString()
        threadColors = parcel.readString()
        embCards = parcel.readString()
        inspections = parcel.readString()
        trialEmb = parcel.readString()
        trialFabric = parcel.readString()
        trialSizes = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sewingNeedle)
        parcel.writeString(threadType)
        parcel.writeString(threadColors)
        parcel.writeString(embCards)
        parcel.writeString(inspections)
        parcel.writeString(trialEmb)
        parcel.writeString(trialFabric)
        parcel.writeString(trialSizes)
    }

    /**
     * Returns 0 because nothing here is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Trims> {
        override fun createFromParcel(parcel: Parcel): Trims {
            return Trims(parcel)
        }

        override fun newArray(size: Int): Array<Trims?> {
            return arrayOfNulls(size)
        }
    }

}
