/*
 * Holds nullable strings, Ints and three nested lists that Gson fills from JSON and that Android
 * can move between components as a Parcelable. Gson matches each JSON key to the property name,
 * except where a SerializedName gives the key. Parcel data has no keys, so the Parcel constructor
 * and writeToParcel work as a pair and must handle the same fields in the same order. The nested
 * PLObjects and PicturesData types must also parcel themselves consistently.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The empty primary constructor is where both Gson and the Parcel constructor start, so every
 * property is null until it is filled.
 */
class PackLab() : Parcelable
{
    var sampleSize: Int? = null
    var auditResult: String? = null
    // This is declared third but parceled after ean, so its place in the Parcel follows
    // writeToParcel, not the declaration order.
    var result: String? = null
    var comments: String? = null
    var totalCartons: Int? = null
    var image: String? = null
    var picture: String? = null
    var caption: String? = null

    var merchantComments: String? = null
    var specComments: String? = null
    var otherComments: String? = null
    var fittingComments: String? = null
    var noteSuggestions: String? = null
    var destination: String? = null

    var PDF: String? = null
    var Excel: String? = null

    var countryBlock: String? = null
    var noOfDefects: Int? = null
    var defect: String? = null
    var style: String? = null
    var size: String? = null
    var ean: String? = null
    @SerializedName("pictures")
    var pictures: List<PicturesData>? = null
    @SerializedName("defects")
    var defects: List<PLObjects>? = null
    @SerializedName("details")
    var details: List<PLObjects>? = null

    constructor(parcel: Parcel) : this() {
        // readValue pairs with writeValue, which stores a type tag before the number, so a null
        // Int comes back as null rather than 0. The safe cast gives null instead of throwing if
        // the value read is not an Int.
        sampleSize = parcel.readValue(Int::class.java.classLoader) as? Int
        auditResult = parcel.readString()
        comments = parcel.readString()
        totalCartons = parcel.readValue(Int::class.java.classLoader) as? Int
        image = parcel.readString()
        picture = parcel.readString()
        caption = parcel.readString()
        merchantComments = parcel.readString()
        specComments = parcel.readString()
        otherComments = parcel.readString()
        fittingComments = parcel.readString()
        noteSuggestions = parcel.readString()
        destination = parcel.readString()
        PDF = parcel.readString()
        Excel = parcel.readString()
        countryBlock = parcel.readString()
        noOfDefects = parcel.readValue(Int::class.java.classLoader) as? Int
        defect = parcel.readString()
        style = parcel.readString()
        size = parcel.readString()
        ean = parcel.readString()
        result = parcel.readString()
        // createTypedArrayList returns null when writeTypedList was given null, so a missing list
        // stays null. The PLObjects and PicturesData companions serve as the element creators.
        defects = parcel.createTypedArrayList(PLObjects)
        details = parcel.createTypedArrayList(PLObjects)
        pictures = parcel.createTypedArrayList(PicturesData)
    }

    // Writes in the exact order the Parcel constructor reads. A field added in only one place
    // shifts every later value, which then reads back into the wrong property or fails.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(sampleSize)
        parcel.writeString(auditResult)
        parcel.writeString(comments)
        parcel.writeValue(totalCartons)
        parcel.writeString(image)
        parcel.writeString(picture)
        parcel.writeString(caption)
        parcel.writeString(merchantComments)
        parcel.writeString(specComments)
        parcel.writeString(otherComments)
        parcel.writeString(fittingComments)
        parcel.writeString(noteSuggestions)
        parcel.writeString(destination)
        parcel.writeString(PDF)
        parcel.writeString(Excel)
        parcel.writeString(countryBlock)
        parcel.writeValue(noOfDefects)
        parcel.writeString(defect)
        parcel.writeString(style)
        parcel.writeString(size)
        parcel.writeString(ean)
        parcel.writeString(result)
        parcel.writeTypedList(defects)
        parcel.writeTypedList(details)
        parcel.writeTypedList(pictures)
    }

    // Zero declares that no file descriptors are among the parceled contents.
    override fun describeContents(): Int {
        return 0
    }

    // Android finds a static field named CREATOR to rebuild instances, and naming the companion
    // CREATOR provides it.
    companion object CREATOR : Parcelable.Creator<PackLab> {
        override fun createFromParcel(parcel: Parcel): PackLab {
            return PackLab(parcel)
        }

        /**
         * Returns a null-filled array of the requested length, which the framework fills in.
         */
        override fun newArray(size: Int): Array<PackLab?> {
            return arrayOfNulls(size)
        }
    }
}
