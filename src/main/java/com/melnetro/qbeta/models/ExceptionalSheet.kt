/*
 * Parcelable container for twenty-three nullable string fields covering fabric, trims, labels,
 * finishes and free-form sheet comments. Instances are flattened to a Parcel in writeToParcel and
 * rebuilt through CREATOR, which calls the parcel constructor. Both sides rely on one fixed
 * positional order with no field tags. Any new field must therefore be added at the same position
 * in both methods, or every value after it lands in the wrong property.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

/**
 * The no-argument primary constructor leaves every field null, so callers fill values by
 * assignment. The parcel constructor delegates to it before reading.
 */
class ExceptionalSheet() : Parcelable {
    var fabricComp: String? = null
    var fabricType: String? = null
    var fabricColor: String? = null
    var lining: String? = null
    var interlining: String? = null
    var trimsQuality: String? = null
    var trimsColor: String? = null
    var accessories: String? = null
    var labels: String? = null
    var careLabel: String? = null
    var disclaimerLabel: String? = null
    var inseamLabel: String? = null
    var seasonLabel: String? = null
    var addLabel: String? = null
    var mainLabel: String? = null
    var embPrint: String? = null
    var washColor: String? = null
    var ironBadge: String? = null
    var rivets: String? = null
    var buttons: String? = null
    var outWaistBadge: String? = null
    var threads: String? = null
    var sheetComments: String? = null


    /**
     * Reads the 23 strings by position. For example, if writeToParcel wrote lining before
     * fabricColor, fabricColor would receive the lining text with no error raised.
     */
    constructor(parcel: Parcel) : this() {
        fabricComp = parcel.readString()
        fabricType = parcel.readString()
        fabricColor = parcel.readString()
        lining = parcel.readString()
        interlining = parcel.readString()
        trimsQuality = parcel.readString()
        trimsColor = parcel.readString()
        accessories = parcel.readString()
        labels = parcel.readString()
        careLabel = parcel.readString()
        disclaimerLabel = parcel.readString()
        inseamLabel = parcel.readString()
        seasonLabel = parcel.readString()
        addLabel = parcel.readString()
        mainLabel = parcel.readString()
        embPrint = parcel.readString()
        washColor = parcel.readString()
        ironBadge = parcel.readString()
        rivets = parcel.readString()
        buttons = parcel.readString()
        outWaistBadge = parcel.readString()
        threads = parcel.readString()
        sheetComments = parcel.readString()
    }

    /**
     * flags plays no part for plain strings. writeString records null separately from an empty
     * string, so unset fields stay null after reading.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fabricComp)
        parcel.writeString(fabricType)
        parcel.writeString(fabricColor)
        parcel.writeString(lining)
        parcel.writeString(interlining)
        parcel.writeString(trimsQuality)
        parcel.writeString(trimsColor)
        parcel.writeString(accessories)
        parcel.writeString(labels)
        parcel.writeString(careLabel)
        parcel.writeString(disclaimerLabel)
        parcel.writeString(inseamLabel)
        parcel.writeString(seasonLabel)
        parcel.writeString(addLabel)
        parcel.writeString(mainLabel)
        parcel.writeString(embPrint)
        parcel.writeString(washColor)
        parcel.writeString(ironBadge)
        parcel.writeString(rivets)
        parcel.writeString(buttons)
        parcel.writeString(outWaistBadge)
        parcel.writeString(threads)
        parcel.writeString(sheetComments)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Must be named CREATOR so the Android framework finds it when unparceling. newArray supplies
     * a null-filled array for bulk reads.
     */
    companion object CREATOR : Parcelable.Creator<ExceptionalSheet> {
        override fun createFromParcel(parcel: Parcel): ExceptionalSheet {
            return ExceptionalSheet(parcel)
        }

        override fun newArray(size: Int): Array<ExceptionalSheet?> {
            return arrayOfNulls(size)
        }
    }

}
