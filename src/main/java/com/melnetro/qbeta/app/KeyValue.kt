/*
 * Holds a key/value pair, an optional position string, and Gson-mapped response fields (data,
 * status, message, logout). Companion helpers find, filter and build lists of pairs, the last from
 * a JSON object string. Sorting by value is case-sensitive through compareTo and ignores case
 * through compare. Only key and value are written to a Parcel, so sPosition and the response
 * fields are lost when an instance is parcelled and rebuilt.
 */
package com.melnetro.qbeta.app

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

class KeyValue : Comparator<KeyValue>, Comparable<KeyValue>, Parcelable {
    @SerializedName("data")
    var data: Data? = null

    @SerializedName("status")
    var status: Int = 0

    @SerializedName("message")
    var message: String = ""

    @SerializedName("logout")
    var logout: String = ""

    var key: String? = null
    var value: String = ""

    /**
     * Set only by the three-argument constructor and not written to the Parcel.
     */
    var sPosition: String? = null

    /**
     * The key and the value read as the id and the name of the entry.
     */
    val id: String?
        get() = key
    val name: String
        get() = value

    constructor(sKey: String?, sValue: String): super() {
        key = sKey
        value = sValue
    }

    constructor(sKey: String?, sValue: String, sPosition: String?): super() {
        key = sKey
        value = sValue
        this.sPosition = sPosition
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<KeyValue> = object : Parcelable.Creator<KeyValue> {
            override fun createFromParcel(parcel: Parcel): KeyValue = KeyValue(parcel)
            override fun newArray(size: Int): Array<KeyValue?> = arrayOfNulls(size)
        }
        fun findByKey(sKey: String?, alList: ArrayList<KeyValue>): KeyValue? {
            try {
                (0 until alList.size).forEach {
                    // Kotlin's nullable equals treats two nulls as equal, so a null sKey matches
                    // the first entry whose key is null; with duplicate keys, the earliest entry
                    // wins.
                    if (alList[it].key.equals(other = sKey, ignoreCase = true)) {
                        return alList[it]
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
        fun filter(alList: List<KeyValue>, sList: String): List<KeyValue> {
            // Commas and the spaces around them separate the entries, so "a, b ,c" gives a, b and
            // c; an empty sList gives one empty entry, which matches only keys equal to "".
            val arr = sList.split("\\s*,\\s*".toRegex()).toTypedArray()
            val filter = arr.toList()
            val wList = arrayListOf<KeyValue>()
            (0 until alList.size).forEach { idx ->
                if (filter.contains(alList[idx].key)) {
                    wList.add(alList[idx])
                }
            }
            return wList
        }
        fun list(sJsonArray: String): List<KeyValue> {
            val wList = ArrayList<KeyValue>()
            try {
                val jArray = JSONObject(sJsonArray)
                // Each field name becomes a key and its value, read as a string, becomes the
                // value, in the order keys() returns them.
                jArray.keys().forEach { idx ->
                    var wKey = jArray.getString(idx)
                    var bData: ByteArray
                    try {
                        bData = wKey.toByteArray()
                        wKey = String(bData)
                    } catch (_: Exception) {}
                    wList.add(KeyValue(idx.toString(), wKey))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return wList
        }

        /**
         * Factories used by the lists of styles, colours, sizes, points and defects; each one is
         * the same as KeyValue(sKey, sValue).
         */
        fun getInstance(sKey: String?, sValue: String): KeyValue = KeyValue(sKey, sValue)

        fun setKeyValue(sKey: String?, sValue: String): KeyValue = KeyValue(sKey, sValue)

        fun setData(sKey: String?, sValue: String): KeyValue = KeyValue(sKey, sValue)
    }

    override fun toString(): String {
        return value
    }

    override fun compareTo(other: KeyValue): Int {
        return value.compareTo(other.value)
    }

    /**
     * Unlike compareTo, case is ignored: "a" against "B" sorts "a" first here, but compareTo puts
     * "B" first.
     */
    override fun compare(p0: KeyValue, p1: KeyValue): Int {
        return p0.value.compareTo(p1.value, true)
    }

    /**
     * Reads fields in the same order writeToParcel writes them; the !! throws if the parcel holds
     * a null value string.
     */
    constructor(inP: Parcel): super() {
        key = inP.readString()
        value = inP.readString()!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }
}
