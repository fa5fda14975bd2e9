package com.melnetro.qbeta.ppm

import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.models.BasicModel

// The nested Accessories and AccessoriesChecklist data models hold the accessory
// specification fields and the checklist entries, each serialized under its server-side name.
class AccessoriesActivity : BaseActivity() {

    /**
     * Every scalar field defaults to "" rather than null, so readers never need a null check for
     * these fields. Gson, when it builds an object without calling the constructor, can still
     * leave a field null if the payload sends an explicit null.
     */
    class Accessories  : BasicModel(){

        /**
         * The four dates stay raw strings exactly as the server sends them. No format is enforced
         * here, so parse them before comparing or sorting.
         */
        @SerializedName("DocumentDate")
        var documentDate: String = ""

        @SerializedName("SpecsDate")
        var specsDate: String = ""

        @SerializedName("ReviewDate")
        var reviewDate: String = ""

        @SerializedName("ApprovalDate")
        var approvalDate: String = ""

        @SerializedName("GmtGsm")
        var gmtGsm: String = ""

        @SerializedName("GsmActual")
        var gsmActual: String = ""

        @SerializedName("GmtDescription")
        var gmtDescription: String = ""

        @SerializedName("WashNonWash")
        var washNonWash: String = ""

        @SerializedName("WashType")
        var washType: String = ""

        @SerializedName("WashTestReport")
        var washTestReport: String = ""

        @SerializedName("FabricType")
        var fabricType: String = ""

        @SerializedName("MainLabelImNo")
        var mainLabelImNo: String = ""

        @SerializedName("MainLabelPlacement")
        var mainLabelPlacement: String = ""

        @SerializedName("LeatherPatchImNo")
        var leatherPatchImNo: String = ""

        @SerializedName("LeatherPatchPlacement")
        var leatherPatchPlacement: String = ""

        @SerializedName("CncImNo")
        var cncImNo: String = ""

        @SerializedName("CncPlacement")
        var cncPlacement: String = ""

        @SerializedName("PoIdImNo")
        var poIdImNo: String = ""

        @SerializedName("PoIdPlacement")
        var poIdPlacement: String = ""

        @SerializedName("InterFacingImNo")
        var interFacingImNo: String = ""

        @SerializedName("InterFacingPlacement")
        var interFacingPlacement: String = ""

        @SerializedName("ElasticImNo")
        var elasticImNo: String = ""

        @SerializedName("ElasticPlacement")
        var elasticPlacement: String = ""

        @SerializedName("HangTagImNo")
        var hangTagImNo: String = ""

        @SerializedName("HangTagPlacement")
        var hangTagPlacement: String = ""

        @SerializedName("UpcImNo")
        var upcImNo: String = ""

        @SerializedName("UpcPlacement")
        var upcPlacement: String = ""

        @SerializedName("SewingNeedle")
        var sewingNeedle: String = ""

        @SerializedName("ThreadType")
        var threadType: String = ""

        @SerializedName("ThreadColors")
        var threadColors: String = ""

        @SerializedName("EmbCards")
        var embCards: String = ""

        @SerializedName("Inspections")
        var inspections: String = ""

        @SerializedName("TrialEmb")
        var trialEmb: String = ""

        @SerializedName("TrialFabric")
        var trialFabric: String = ""

        @SerializedName("TrialSizes")
        var trialSizes: String = ""

        /**
         * Unlike the string fields, this list stays null when the payload has no "Checklist" key.
         * Callers must tell that case apart from an empty list.
         */
        @SerializedName("Checklist")
        var checklist: List<AccessoriesChecklist>? = null

    }

    /**
     * Unlike Accessories, this class does not extend BasicModel, so it carries none of
     * BasicModel's shared fields. It is used only as an element of Accessories.checklist.
     */
    class AccessoriesChecklist  {
        /**
         * Id is mapped as a String, so a numeric id in the payload arrives as text. Compare it as
         * a string, not as a number.
         */
        @SerializedName("Id")
        var id: String = ""

        @SerializedName("BodyColor")
        var bodyColor: String = ""

        @SerializedName("Panels")
        var panels: String = ""

        @SerializedName("Ribs")
        var ribs: String = ""

        @SerializedName("TwillTape")
        var twillTape: String = ""

        @SerializedName("DrawCord")
        var drawCord: String = ""

        @SerializedName("Zipper")
        var zipper: String = ""

        @SerializedName("Embellishment")
        var embellishment: String = ""

        @SerializedName("Others")
        var others: String = ""


    }


}
