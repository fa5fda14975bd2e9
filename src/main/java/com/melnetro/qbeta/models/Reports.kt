/*
 * Report settings model built on NameAndId. Gson fills the three lists from their named keys, and
 * matches the remaining String fields by property name.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Reports : NameAndId() {

    @SerializedName("defectAreas")
    var defectAreas: List<NameAndId>? = null

    @SerializedName("defectTypes")
    var defectTypes: List<DefectTypes>? = null

    @SerializedName("fields")
    var fields: List<Fields>? = null

    /**
     * Each String setting starts as an empty string, so a key missing from the JSON leaves ""
     * rather than null.
     */
    var sections: String = ""

    var stages : String = ""

    var failureDr : String = ""

    var measurementsUnit: String = ""

    var qmip: String = ""

    var countries: String = ""

    var countryCodes: String = ""

    var quonda: String = ""

    var scheduleFlow: String = ""

    var inspectionLevel: String = ""

    var majorAqlLevel: String = ""

    var minorAqlLevel: String = ""

    var lineField: String = ""

    var lineItems: String = ""

    var brands: String = ""

    var auditorField: String = ""

    var autoSelection: String = ""

    var referenceLabel: String = ""

    var specsFeatures: String = ""

    var cartonsAqlCheck: String = ""

    var splFeatures: String = ""
}
