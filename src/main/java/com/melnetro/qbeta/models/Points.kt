/*
 * Holds nullable Ints, Floats and strings plus a nested list of PointsTab, filled by Gson from
 * JSON or rebuilt from a Parcel. Three properties start with non-null defaults, which an instance
 * made through the no-argument constructor keeps until they are overwritten. The Parcel
 * constructor and writeToParcel must keep the same field order. The nested list goes last, after
 * isEtape, even though it is declared earlier.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Points() : Parcelable
{
    var pointId: Int? = null
    var pointName: String? = null
    var pointCode: String? = null
    var nature: String? = null
    var customSelected: String? = null
    // Starts as an empty string, not null. Gson builds through the no-argument constructor, so the
    // default stays when the JSON lacks the key. A Parcel round trip, however, carries whatever
    // was written, including null.
    var heading : String?=""
    var specs: Float?= null
    var value: Float?= null
    var id: Int?= null
    var name: String? = null
    var minusTolerance: Float?= null
    var plusTolerance: Float?= null
    var tolerance: String? = null
    var crPosition: String? = null
    var fbPosition: String? = null
    var position: Int? = null
    var multiplier: Int? = null
    @SerializedName("points")
    var points: List<PointsTab>? = null
    // Defaults to the text "0", not a number, and follows the same default rules as heading.
    var deviation : String?="0"
    var findings : String?=null
    // Defaults to the string "F" and is kept as a String, with no Boolean conversion.
    var isEtape : String? = "F"

    constructor(parcel: Parcel) : this() {
        pointId = parcel.readValue(Int::class.java.classLoader) as? Int
        pointName = parcel.readString()
        pointCode = parcel.readString()
        nature = parcel.readString()
        customSelected = parcel.readString()
        heading = parcel.readString()
        // Floats go through readValue so that null survives, since readFloat has no null.
        specs = parcel.readValue(Float::class.java.classLoader) as? Float
        value = parcel.readValue(Float::class.java.classLoader) as? Float
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        minusTolerance = parcel.readValue(Float::class.java.classLoader) as? Float
        plusTolerance = parcel.readValue(Float::class.java.classLoader) as? Float
        tolerance = parcel.readString()
        crPosition = parcel.readString()
        fbPosition = parcel.readString()
        position = parcel.readValue(Int::class.java.classLoader) as? Int
        multiplier = parcel.readValue(Int::class.java.classLoader) as? Int
        deviation = parcel.readString()
        findings = parcel.readString()
        isEtape = parcel.readString()
        // Read last to match writeToParcel, with the PointsTab companion as the creator. It yields
        // null when a null list was written.
        points = parcel.createTypedArrayList(PointsTab)
    }

    // Must mirror the Parcel constructor field for field. For example, moving points before
    // deviation here alone would make the reader take list data as the deviation string.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(pointId)
        parcel.writeString(pointName)
        parcel.writeString(pointCode)
        parcel.writeString(nature)
        parcel.writeString(customSelected)
        parcel.writeString(heading)
        parcel.writeValue(specs)
        parcel.writeValue(value)
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeValue(minusTolerance)
        parcel.writeValue(plusTolerance)
        parcel.writeString(tolerance)
        parcel.writeString(crPosition)
        parcel.writeString(fbPosition)
        parcel.writeValue(position)
        parcel.writeValue(multiplier)
        parcel.writeString(deviation)
        parcel.writeString(findings)
        parcel.writeString(isEtape)
        parcel.writeTypedList(points)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Points> {
        override fun createFromParcel(parcel: Parcel): Points {
            return Points(parcel)
        }

        override fun newArray(size: Int): Array<Points?> {
            return arrayOfNulls(size)
        }
    }
}
