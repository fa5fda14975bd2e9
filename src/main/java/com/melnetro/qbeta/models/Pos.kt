/*
 * Holds one record as plain mutable fields filled by Gson from JSON. Every field starts as null,
 * so a key missing from the JSON leaves its field null.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Pos{

    @SerializedName("vendor")
    var vendor: NameId? = null
    @SerializedName("brand")
    var brand: NameId? = null
    @SerializedName("style")
    var style: PoStyle? = null
    /**
     * Fields without an annotation are matched by their own property name under Gson's default
     * naming.
     */
    var shippingDate: String? = null
    var etdFrom: String? = null
    var etdTo: String? = null
    var etd:String? = null
    var category:String? = null
    var finalAuditDate: String? = null
    var styleSpecs:String? = null
    var colors:String? = null
    var sizes:String? = null
    var quantity:Int? = null
    var createdDate : String? = null
    var season: String? = null

    @SerializedName("po")
    var po:NameId? = null
}
