/*
 * Holds fourteen nullable strings and round-trips them through an Android Parcel. Ten of them form
 * five pairs, each made of a value and a matching Comments string. writeToParcel writes every
 * property with writeString in declaration order, and the Parcel constructor reads them back in
 * that same order. Nothing else is typed or shared, so a null property is still null after the
 * trip.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Garments() : Parcelable {
    var specAccuracyBeforeWash: String? = null
    var specAccuracyAfterWash: String? = null
    var shadeBandApproval: String? = null
    var specVerifier: String? = null
    var adjustThePaperPattern: String? = null
    var adjustThePaperPatternComments: String? = null
    var patternCheckAgainstSpecs: String? = null
    var patternCheckAgainstSpecsComments: String? = null
    var machinesNeedsAdjustment: String? = null
    var machinesNeedsAdjustmentComments: String? = null
    var betterQualityAndProduction: String? = null
    var betterQualityAndProductionComments: String? = null
    var workAidForStyle: String? = null
    var workAidForStyleComments: String? = null

    /**
     * Reads by position only: a Parcel carries no names, so this order must equal writeToParcel's,
     * or each string lands in a neighbouring property.
     */
    constructor(parcel: Parcel) : this() {
        specAccuracyBeforeWash = parcel.readString()
        specAccuracyAfterWash = parcel.readString()
        shadeBandApproval = parcel.readString()
        specVerifier = parcel.readString()
        adjustThePaperPattern = parcel.readString()
        adjustThePaperPatternComments = parcel.readString()
        patternCheckAgainstSpecs = parcel.readString()
        patternCheckAgainstSpecsComments = parcel.readString()
        machinesNeedsAdjustment = parcel.readString()
        machinesNeedsAdjustmentComments = parcel.readString()
        betterQualityAndProduction = parcel.readString()
        betterQualityAndProductionComments = parcel.readString()
        workAidForStyle = parcel.readString()
        workAidForStyleComments = parcel.readString()
    }

    /**
     * Adding a property means adding one writeString here and one readString in the constructor,
     * both at the same position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(specAccuracyBeforeWash)
        parcel.writeString(specAccuracyAfterWash)
        parcel.writeString(shadeBandApproval)
        parcel.writeString(specVerifier)
        parcel.writeString(adjustThePaperPattern)
        parcel.writeString(adjustThePaperPatternComments)
        parcel.writeString(patternCheckAgainstSpecs)
        parcel.writeString(patternCheckAgainstSpecsComments)
        parcel.writeString(machinesNeedsAdjustment)
        parcel.writeString(machinesNeedsAdjustmentComments)
        parcel.writeString(betterQualityAndProduction)
        parcel.writeString(betterQualityAndProductionComments)
        parcel.writeString(workAidForStyle)
        parcel.writeString(workAidForStyleComments)
    }

    /**
     * Zero, since no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Kotlin exposes this companion as the static CREATOR field that Android's Parcel reading
     * looks for.
     */
    companion object CREATOR : Parcelable.Creator<Garments> {
        override fun createFromParcel(parcel: Parcel): Garments {
            return Garments(parcel)
        }

        /**
         * Returns an array of the given size in which every slot is null.
         */
        override fun newArray(size: Int): Array<Garments?> {
            return arrayOfNulls(size)
        }
    }
}
