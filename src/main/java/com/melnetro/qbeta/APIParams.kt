/*
 * Holds the relative paths of the server's .php scripts and builds the ContentValues that callers
 * send as request fields to them. Each builder creates a fresh ContentValues, puts fixed key names
 * for its arguments and returns it, so nothing is kept between calls. Many builders read the
 * shared flags Common.isQmip and Common.isVman when they are called, so the same arguments can
 * yield different keys depending on those flags. Several builders instead read a saved per-audit
 * text file through Common.readAuditFile, parse it with JSONObject or Gson, and copy its fields
 * into keys. Because ContentValues.put replaces an earlier value stored under the same key, the
 * order of the puts decides which value is sent wherever two puts share a key.
 */
package com.melnetro.qbeta

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

import com.google.gson.Gson

import java.io.File
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Kotlin object, so its constants and builders are reached as APIParams.name without an
 * instance; the object declares no mutable fields of its own.
 */
object APIParams {
    // main url
    internal const val app = "app.php"
    /**
     * Each constant is a relative path naming one .php script, and most carry a folder prefix such
     * as quonda/, protoware/, vman/ or vsn/.
     */
    internal const val version = "version.php"
    internal const val login = "login.php"
    internal const val logout = "logout.php"
    internal const val send_code = "send-code.php"
    internal const val verify_code = "verify-code.php"
    internal const val password = "password.php"
    internal const val notifications = "quonda/notifications.php"
    internal const val attendance = "attendance.php"
    internal const val check_in = "check-in.php"
    internal const val check_out = "check-out.php"
    internal const val request_support = "request-support.php"
    internal const val create_ticket = "create-ticket.php"
    internal const val reply_ticket = "reply-ticket.php"
    internal const val ticket_details = "ticket-details.php"
    /**
     * The same audit-emails.php script exists in three folders; p_audit_emails, vman_audit_emails
     * and audit_emails differ only by prefix, so pick the constant by folder, not by script name.
     */
    internal const val p_audit_emails = "protoware/audit-emails.php"
    internal const val vman_audit_emails = "vman/audit-emails.php"
    internal const val audit_emails = "quonda/audit-emails.php"
    internal const val email_audit_report = "vman/email-audit-report.php"
    internal const val p_email_audit_report = "protoware/email-qa-report.php"
    internal const val qa_report = "quonda/email-qa-report.php"
    internal const val delete_audit_q = "quonda/delete-audit.php"
    internal const val user_activities = "user-activities.php"
    internal const val delete_activity = "delete-activity.php"
    internal const val save_activity = "save-activity.php"
    internal const val search = "quonda/search.php"
    internal const val otp = "vsn/otp.php"
    internal const val otp_month = "vsn/otp-month.php"
    internal const val otp_year = "vsn/otp-year.php"
    internal const val otp_brands = "vsn/otp-brands.php"
    internal const val save_status = "vsn/save-status.php"
    internal const val production_details = "vsn/production-details.php"
    internal const val po_details = "vsn/po-details.php"
    internal const val pos = "vsn/pos.php"

    //vman
    internal const val delete_audit = "vman/delete-audit.php"
    /**
     * schedule_audit points to the vman/ folder, while schedule and schedule_audit_protoware
     * further down name the same schedule-audit.php in the quonda/ and protoware/ folders.
     */
    internal const val schedule_audit = "vman/schedule-audit.php"

    internal const val get_group_audits = "vman/get-group-audits.php"
    internal const val get_group_audit_details = "vman/get-group-audit-details.php"
    internal const val audit_points = "vman/audit-points.php"
    /**
     * Listed in this group but points to the quonda/ folder, not vman/.
     */
    internal const val vendor_lines = "quonda/vendor-lines.php"

    // quonda url
    internal const val quonda = "quonda"
    /**
     * calendar, calendarProtoware and calendarVman all end in calendar.php and differ only by
     * folder; the audits constants below follow the same pattern.
     */
    internal const val calendar = "quonda/calendar.php"
    internal const val calendarProtoware = "protoware/calendar.php"
    internal const val calendarVman = "vman/calendar.php"
    internal const val audits = "quonda/audits.php"
    internal const val auditsProtoware = "protoware/audits.php"
    internal const val auditsVman = "vman/audits.php"
    internal const val graphs = "quonda/graphs.php"
    internal const val vendor_pos = "quonda/vendor-pos.php"
    internal const val style_sizes = "protoware/style-sizes.php"
    internal const val brand_styles = "quonda/brand-styles.php"
    internal const val brand_styles_protoware = "protoware/brand-styles.php"
    internal const val brand_vendor_styles = "quonda/brand-vendor-styles.php"
    internal const val style_pos = "quonda/style-pos.php"
    internal const val qa_report_details = "quonda/qa-report-details.php"
    internal const val qa_report_details_protoware = "protoware/qa-report-details.php"
    internal const val po_styles = "quonda/po-styles.php"
    internal const val schedule = "quonda/schedule-audit.php"
    internal const val schedule_audit_protoware = "protoware/schedule-audit.php"
    internal const val re_schedule = "quonda/re-schedule-audit.php"
    internal const val audit_schedule = "quonda/audit-schedule.php"
    internal const val start_audit = "quonda/start-audit.php"
    internal const val start_audit_protoware = "protoware/start-audit.php"
    /**
     * The vman save_audit_* paths each target a separate script per audit section, unlike the
     * quonda save paths that follow.
     */
    internal const val save_audit_certification = "vman/save-audit-certification.php"
    internal const val save_audit_details = "vman/save-audit-details.php"
    internal const val save_audit_supply_chain= "vman/save-audit-supply-chain.php"
    internal const val save_audit_attendance = "vman/save-audit-attendance.php"
    internal const val save_audit_observation = "vman/save-audit-observation.php"
    internal const val save_audit_cap = "vman/save-audit-cap.php"
    internal const val save_audit = "quonda/save-audit.php"
    internal const val save_audit_protoware = "protoware/save-audit.php"
    internal const val v_audit_schedule = "vman/audit-schedule.php"
    internal const val audit_report = "vman/audit-report.php"
    internal const val mark_audit_completed = "vman/mark-audit-completed.php"
    internal const val save_comments = "quonda/save-comments.php"
    internal const val delete_comment = "quonda/delete-comment.php"
    internal const val audit_comments = "quonda/audit-comments.php"
    internal const val save_sample_specs = "quonda/save-sample-specs.php"
    internal const val save_sample_specs_protoware = "protoware/save-sample-specs.php"
    internal const val save_product_quantity = "quonda/save-product-quantity.php"
    internal const val save_poms_order = "quonda/save-poms-order.php"
    internal const val save_rolls_info = "quonda/save-rolls-info.php"
    internal const val save_roll_defects = "quonda/save-roll-defects.php"
    internal const val save_fabric_measurements = "quonda/save-fabric-measurements.php"
    internal const val save_assortment_details = "quonda/save-assortment-details.php"
    internal const val save_weight_file = "quonda/save-weight-file.php"
    internal const val save_defect = "quonda/save-defect.php"
    internal const val save_defect_protoware = "protoware/save-defect.php"
    internal const val save_weight_conformity = "quonda/save-weight-conformity.php"
    internal const val save_product_conformity = "quonda/save-product-conformity.php"
    internal const val save_audit_file = "quonda/save-audit-file.php"
    internal const val save_audit_file_vman = "vman/save-audit-file.php"
    internal const val save_audit_file_protoware = "protoware/save-audit-file.php"
    internal const val save_workmanship = "quonda/save-workmanship.php"
    internal const val save_packaging_details = "quonda/save-packaging-details.php"
    internal const val save_packaging_defect = "quonda/save-packaging-defect.php"
    internal const val save_labeling_details = "quonda/save-labeling-details.php"
    internal const val save_labeling_defect = "quonda/save-labeling-defect.php"
    internal const val save_defect_image = "quonda/save-defect-image.php"
    internal const val delete_defect_image = "quonda/delete-defect-image.php"
    internal const val save_signatures = "quonda/save-signatures.php"
    internal const val save_signatures_protoware = "protoware/save-signatures.php"
    internal const val save_airway_bill = "quonda/save-airway-bill.php"
    internal const val delete_audit_defect = "quonda/delete-audit-defect.php"
    internal const val update_defect = "quonda/update-defect.php"
    internal const val save_audit_progress = "quonda/save-audit-progress.php"
    internal const val save_cap = "quonda/save-cap.php"
    internal const val save_overall_result = "quonda/save-overall-result.php"
    internal const val save_ean_codes = "quonda/save-ean-codes.php"
    internal const val save_pp_meeting = "quonda/save-pp-meeting.php"
    internal const val save_pp_meeting_safety = "quonda/save-pp-meeting-safety.php"
    internal const val save_pp_meeting_checklist = "quonda/save-pp-meeting-checklist.php"
    internal const val save_ean_file = "quonda/save-ean-file.php"
    internal const val audit_data = "quonda/audit-data.php"

    /**
     * Like quonda above, these three hold only a folder name with no script; all the other
     * constants in this object end in .php.
     */
    internal const val vsn = "vsn"
    internal const val protoware = "protoware"
    internal const val vman = "vman"

    /**
     * Sends the user value under User; when Common.isQmip is false the Qmip key is left out
     * entirely rather than sent as another value.
     */
    fun logoutParams(user: String) : ContentValues {
        val values = ContentValues()
        // This flag check recurs in most builders below: Qmip=Y appears only while Common.isQmip
        // is true at the moment of the call, so a builder that skips the check never sends it.
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("User", user)
        return values
    }

    /**
     * Collects device details best-effort, then adds the credentials, push token and app build
     * info. Each device probe sits in its own try, so one failing read leaves only that field at
     * its empty-string default while the others are still filled.
     */
    fun loginParams(context: Context, username: String, password: String, token: String, logout: String) : ContentValues {
        var simOperatorName = ""
        var manufacturer = ""
        var model = ""
        var osVersion = ""
        var apiLevel = ""
        try {
            // If the service lookup returns null or an object that cannot be cast, the exception
            // is caught and printed, and SimOperator is sent as an empty string.
            simOperatorName = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperatorName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            manufacturer = android.os.Build.MANUFACTURER
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            model = android.os.Build.MODEL
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            osVersion = android.os.Build.VERSION.RELEASE
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // SDK_INT is an int and is sent as its decimal text, so level 33 becomes "33".
            apiLevel = Build.VERSION.SDK_INT.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val values = ContentValues()
        values.put("Username", username)
        values.put("Password", password)
        // Auditor is the fixed literal App here, whatever username is passed.
        values.put("Auditor", "App")
        values.put("NotificationsId", token)
        values.put("App", Common.getAppValue())
        values.put("SimOperator", simOperatorName)
        values.put("Manufacturer", manufacturer)
        values.put("Model", model)
        values.put("OsVersion", osVersion)
        values.put("ApiLevel", apiLevel)
        // An empty logout argument leaves the Logout key out, so the server sees no key rather
        // than an empty value.
        if(logout != "") {
            values.put("Logout", logout)
        }
        // The version code is converted to text before the put; the version name is sent as
        // Common.getAppVersion returns it.
        values.put("AppCode", Common.getAppVersionCode(context).toString())
        values.put("AppVersion", Common.getAppVersion(context))

        return values
    }

    /**
     * The single argument is sent under the key AuditId, whatever its parameter name suggests.
     */
    fun auditDetailsParams(auditType: String) : ContentValues {
        val values = ContentValues()
        values.put("AuditId", auditType)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * All four filters are sent as given, empty strings included; only Qmip is conditional.
     */
    fun auditsIdParams(auditType: String, brand: String, vendor: String, unit: String) : ContentValues {
        val values = ContentValues()
        values.put("AuditType", auditType)
        values.put("Brand", brand)
        values.put("Vendor", vendor)
        values.put("Unit", unit)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * pageId goes under PageNo, and date and completed are sent unchanged, so callers must already
     * hold them in the form the server reads.
     */
    fun auditsParams(date: String, completed: String, pageId: String) : ContentValues {
        val values = ContentValues()
        values.put("Date", date)
        values.put("Completed", completed)
        values.put("PageNo", pageId)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Sends only PageNo; this builder adds no Qmip key even when the flag is set.
     */
    fun activitiesParams(pageId: String) : ContentValues {
        val values = ContentValues()
        values.put("PageNo", pageId)
        return values
    }

    /**
     * Sends only ActivityCode and, like activitiesParams, never adds Qmip.
     */
    fun deleteActivityParam(code: String) : ContentValues {
        val values = ContentValues()
        values.put("ActivityCode", code)
        return values
    }

    /**
     * yearMonth is passed through as text; no date parsing or checking happens here.
     */
    fun calendarParams(yearMonth: String) : ContentValues {
        val values = ContentValues()
        values.put("YearMonth", yearMonth)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * With Common.isQmip false this returns an empty ContentValues.
     */
    fun chartParams() : ContentValues {
        val values = ContentValues()
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Same keys as posParams1 except that the fourth argument goes under Styles instead of Pos.
     */
    fun posParams(brand: String, vendor: String, reportType: String, styles: String) : ContentValues {
        val values = ContentValues()
        values.put("Brand", brand)
        values.put("Vendor", vendor)
        values.put("ReportType", reportType)
        values.put("Styles", styles)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Identical to posParams except that the fourth argument is sent under Pos.
     */
    fun posParams1(brand: String, vendor: String, reportType: String, pos: String) : ContentValues {
        val values = ContentValues()
        values.put("Brand", brand)
        values.put("Vendor", vendor)
        values.put("ReportType", reportType)
        values.put("Pos", pos)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * All seven filters are always present, even when empty, so the server receives empty values
     * rather than missing keys.
     */
    fun refParams(brand: String, vendor: String, reportType: String,
                  styles: String, fromDate: String, toDate: String, pos: String) : ContentValues {
        val values = ContentValues()
        values.put("Brand", brand)
        values.put("Vendor", vendor)
        values.put("ReportType", reportType)
        values.put("Styles", styles)
        values.put("FromDate", fromDate)
        values.put("ToDate", toDate)
        values.put("Pos", pos)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Qmip is put before AuditCode, but the two keys differ, so the order has no effect on the
     * result.
     */
    fun qaReportDetailsParams(auditCode: String) : ContentValues {
        val values = ContentValues()
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Sends brand and style under Brand and Style; no vendor or report type here.
     */
    fun ppStyleParams(brand: String, style: String) : ContentValues {
        val values = ContentValues()
        values.put("Brand", brand)
        values.put("Style", style)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * isPoStyle picks the key set: true sends only Po and drops styles and style, false sends
     * Styles and Style and drops po. Example: isPoStyle=true with po P1 gives Brand, Vendor,
     * ReportType and Po=P1, plus Qmip if the flag is set.
     */
    fun styleParams(brand: String, vendor: String, reportType: String, styles: String, style: String, po: String, isPoStyle: Boolean) : ContentValues {
        val values = ContentValues()
        values.put("Brand", brand)
        values.put("Vendor", vendor)
        values.put("ReportType", reportType)
        if(isPoStyle) {
            values.put("Po", po)
        } else {
            values.put("Styles", styles)
            values.put("Style", style)
        }
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Builds the scheduling request. pos and style are routed to the Pos or Styles key by isPPM
     * and isPoStyle, several optional fields are added only when non-empty, and a non-empty
     * auditCode also adds the start and end times.
     */
    fun scheduleParams(reportType: String, stage: String, brand: String, vendor: String, unit: String,
                       pos: String, style: String, colors: String, sizes: String, line: String, auditDate: String, auditTime: String, endTime: String, level: String,
                       aql: String, minorAql: String, auditor: String, deviceId: String, auditCode: String, lineItems: String,
                       isPPM: Boolean, isPoStyle: Boolean, qty: String, fromDate: String, toDate: String, mms: String) : ContentValues {
        val values = ContentValues()
        values.put("ReportType", reportType)
        values.put("AuditStage", stage)
        values.put("Brand", brand)
        values.put("Vendor", vendor)
        values.put("Unit", unit)
        // An empty qty leaves Quantity out instead of sending an empty value.
        if(qty != "") {
            values.put("Quantity", qty)
        }
        // First routing step: pos goes under Pos only when the audit is not PPM and is PO-based;
        // in every other case it goes under Styles.
        if(!isPPM && isPoStyle) {
            values.put("Pos", pos)
        } else {
            values.put("Styles", pos)
        }
        // Second step: when not PPM, style fills whichever of Pos and Styles the first step left
        // free. Traces: isPPM=false and isPoStyle=true give Pos=pos, Styles=style; isPPM=false and
        // isPoStyle=false give Styles=pos, Pos=style; isPPM=true gives Styles=pos only and style
        // is not sent.
        if(!isPPM) {
            if(!isPoStyle) {
                values.put("Pos", style)
            } else {
                values.put("Styles", style)
            }
        }
        // Writes every scheduling argument to the error log on each call; the logging does not
        // change the values returned.
        Log.e("scheduleValues", "msSets: "+mms +
                " fromDate: "+fromDate +
                " toDate: "+toDate +
                " : report: "+reportType +
                " stage: "+stage +
                " brand: "+brand +
                " vendor: "+vendor +
                " unit: "+unit +
                " pos: "+pos +
                " colors: "+colors +
                " style: "+style +
                " sizes: "+sizes +
                " line: "+line +
                " date: "+auditDate +
                " time: "+auditTime +
                " level: "+level +
                " aql: "+aql +
                " minor: "+minorAql +
                " auditor: "+auditor +
                " id: "+deviceId +
                " ppm: "+isPPM +
                " poStyle: "+isPoStyle +
                " auditCode: "+auditCode)
        // MsSets is sent only when mms is non-empty.
        if(mms != "") {
            values.put("MsSets", mms)
        }
        // These fields are always sent, empty or not, unlike Quantity, MsSets and LineItems.
        values.put("Colors", colors)
        values.put("Sizes", sizes)
        values.put("Line", line)
        values.put("AuditDate", auditDate)
        values.put("AuditTime", auditTime)
        values.put("InspectionLevel", level)
        values.put("MajorAql", aql)
        values.put("MinorAql", minorAql)
        values.put("Auditor", auditor)
        values.put("DeviceId", deviceId)
        values.put("FromDate", fromDate)
        values.put("ToDate", toDate)
        // A non-empty auditCode adds AuditCode, StartTime, which reuses auditTime, and EndTime;
        // with an empty code endTime is not sent at all.
        if(auditCode != "") {
            values.put("AuditCode", auditCode)
            values.put("StartTime", auditTime)
            values.put("EndTime", endTime)
        }
        // LineItems is added only when non-empty, so an empty string leaves the key out.
        if(lineItems != "") {
            values.put("LineItems", lineItems)
        }
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Sends vendor and unit; both are always present, even when empty.
     */
    fun lineParams(vendor: String, unit: String) : ContentValues {
        val values = ContentValues()
        values.put("Vendor", vendor)
        values.put("Unit", unit)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Same keys as qaReportDetailsParams: the optional Qmip flag and AuditCode.
     */
    fun editScheduleParams(auditCode: String) : ContentValues {
        val values = ContentValues()
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Sends the audit code and the info text together; Info is always present, even empty.
     */
    fun commentsParams(auditCode: String, info: String) : ContentValues {
        val values = ContentValues()
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        values.put("Info", info)
        return values
    }

    /**
     * dateTime is sent under DateTime exactly as passed; no clock is read here.
     */
    fun startAuditParams(auditCode: String, dateTime: String) : ContentValues {
        val values = ContentValues()
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        values.put("DateTime", dateTime)
        return values
    }

    /**
     * Puts the same keys in the same order as startAuditParams, so the two builders return equal
     * values for equal arguments.
     */
    fun startAuditProtowareParams(auditCode: String, dateTime: String) : ContentValues {
        val values = ContentValues()
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        values.put("DateTime", dateTime)
        return values
    }

    /**
     * Completed is fixed to Y and Status starts as Any whatever the arguments; every filter
     * argument is sent even when empty.
     */
    fun searchAuditsParams(auditCode: String, fromDate: String, toDate: String, vendor: String, brand: String,
                           auditor: String, pageId: String, dateType: String, orderNo: String, styleNo: String) : ContentValues {
        val values = ContentValues()
        values.put("FromDate", fromDate)
        values.put("ToDate", toDate)
        values.put("Vendor", vendor)
        values.put("Brand", brand)
        values.put("Auditor", auditor)
        values.put("Status", "Any")
        values.put("Completed", "Y")
        values.put("PageNo", pageId)
        values.put("DateType", dateType)
        values.put("OrderNo", orderNo)
        values.put("StyleNo", styleNo)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        // ContentValues.put replaces the earlier Status, so with Common.isVman set the request
        // carries Status=P instead of Any; moving this put above the first one would reverse that.
        if(Common.isVman) {
            values.put("Status", "P")
        }
        // AuditCode is always put last and is sent even when empty.
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Sends Defect=0 with the audit code and no other defect data.
     */
    fun saveDeleteAllParams(auditCode: String) : ContentValues {
        val values = ContentValues()
        values.put("Defect", "0")
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Copies every top-level key of the named audit file into the request, each value in
     * getString's text form. No AuditCode key is added here, so one is sent only if the file
     * itself holds it.
     */
    fun saveAccessoriesDetailsParams(context: Context, auditCode: String, file: String): ContentValues {
        val values = ContentValues()
        val jsonData = Common.readAuditFile(context, auditCode, file)
        // If the file text is not a JSON object, the constructor throws, the error is only logged,
        // and the values put so far, possibly none, are returned with Qmip added if the flag is
        // set.
        try {
            val jsonObject = JSONObject(jsonData)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.getString(key)
                // pictures of the product conformity file are not sent with these values
                if (file.equals("p-conformity.txt", true)) {
                    if (key.equals("Pictures", true)) {
                        continue
                    }
                }
                values.put(key, value)
            }
        } catch (e: Exception) {
            Log.e("Exception --ppm", e.toString())
        }

        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Same copying as saveAccessoriesDetailsParams but without the Pictures filter. AuditCode is
     * put after the file's keys, so an AuditCode held in the file is replaced by the argument.
     */
    fun saveProductSafetyParams(context: Context, auditCode: String, file: String): ContentValues {
        val values = ContentValues()
        val jsonData = Common.readAuditFile(context, auditCode, file)
        try {
            val jsonObject = JSONObject(jsonData)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.getString(key)
                values.put(key, value)
            }
        } catch (e: Exception) {
            Log.e("Exception --ppm", e.toString())
        }

        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * The sample number and sample list are sent with the start and end times, all as passed.
     */
    fun saveProgressParams(auditCode: String, sampleNo: String, samples: String, startDateTime: String, endDateTime: String) : ContentValues {
        val values = ContentValues()
        values.put("SampleNo", sampleNo)
        values.put("Samples", samples)
        values.put("StartDateTime", startDateTime)
        values.put("EndDateTime", endDateTime)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Sends comments, sample size, time and lots as given; all are present even when empty.
     */
    fun saveLotParams(auditCode: String, comments: String, sampleSize: String, dateTime: String, lots: String) : ContentValues {
        val values = ContentValues()
        values.put("Comments", comments)
        values.put("SampleSize", sampleSize)
        values.put("DateTime", dateTime)
        values.put("Lots", lots)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Maps each defect argument onto its own key; style, color and size are always sent, even
     * empty.
     */
    fun saveDefectParams(auditCode: String, reportId: String, dateTime: String, defectType: String,
                         defectCode: String, defectArea: String, defectNature: String, remarks: String,
                         sampleNo: String, lotNo: String, picture: String, pictureData: String, defectId: String, style: String, color: String, size: String, repairability: String) : ContentValues {
        val values = ContentValues()
        values.put("Remarks", remarks)
        values.put("ReportId", reportId)
        values.put("DateTime", dateTime)
        values.put("DefectCode", defectCode)
        values.put("DefectArea", defectArea)
        values.put("DefectType", defectType)
        values.put("DefectNature", defectNature)
        values.put("SampleNo", sampleNo)
        values.put("LotNo", lotNo)
        values.put("Picture", picture)
        values.put("PictureData", pictureData)
        // FileSize is the character length of pictureData after whitespace is trimmed from both
        // ends; for example " abcd\n" gives 4, and an empty string gives 0.
        values.put("FileSize", pictureData.trim().length.toString())
        values.put("DefectId", defectId)
        values.put("Repairable", repairability)
        values.put("Style", style)
        values.put("Color", color)
        values.put("Size", size)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Like saveDefectParams but only the image fields and the defect id, with FileSize computed
     * the same way.
     */
    fun saveAdditionalDefectImagesParams(auditCode: String, defectId: String,
                                         picture: String, pictureData: String) : ContentValues {
        val values = ContentValues()
        values.put("DefectId", defectId)
        values.put("Picture", picture)
        values.put("PictureData", pictureData)
        // Same trimmed-length rule as saveDefectParams, so an empty pictureData sends FileSize 0.
        values.put("FileSize", pictureData.trim().length.toString())

        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * pictures is sent as one string under Pictures; this builder does not split or count it.
     */
    fun saveDefectDeleteImagesParams(auditCode: String, pictures: String) : ContentValues {
        val values = ContentValues()
        values.put("Pictures", pictures)

        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * isProtoware decides whether the size goes under Size or PoSize; the remaining fixed fields
     * are always sent.
     */
    fun saveMeasurementParams(context: Context, auditCode: String, dateTime: String, size: String, poStyle: String,
                              color: String, nature: String, result: String, styleId: String,
                              file: String, sampleNo: String, isProtoware: Boolean, setId: String) : ContentValues {
        val values = ContentValues()
        values.put("DateTime", dateTime)
        if (isProtoware) {
            values.put("Size", size)
        } else {
            values.put("PoSize", size)
        }

        values.put("StyleSize", poStyle)
        values.put("Color", color)
        values.put("Nature", nature)
        values.put("Result", result)
        values.put("StyleId", styleId)
        values.put("SampleNo", sampleNo)
        values.put("SetId", setId)

        // Per-point values come from the audit file: Gson maps it to MeasurementData and each spec
        // adds PointN and EtapeN, where N is its pointId, so pointId 12 gives Point12 and Etape12.
        val auditInfo = Common.readAuditFile(context, auditCode, file)
        val ret = Gson().fromJson(auditInfo, MeasurementCalculationActivity.MeasurementData::class.java)
        // The Gson parse is outside this try, so malformed file text throws to the caller, while a
        // null result or null specs list is caught here and the request goes out without point
        // keys.
        try {
            for (obj in ret.specs!!) {
                values.put("Point"+obj.pointId, obj.point)
                values.put("Etape"+obj.pointId, obj.etape)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * key/id and key2/id2 are optional caller-named pairs: a non-empty key adds a field with that
     * name and id as its value, e.g. key DefectId with id 5 adds DefectId=5.
     */
    fun saveFileParams(auditCode: String, dateTime: String, type: String, fileName: String, fileData: String,
        caption: String, key: String, id: String, key2: String, id2: String) : ContentValues {
        val values = ContentValues()
        values.put("Type", type)
        values.put("FileName", fileName)
        values.put("FileData", fileData)
        values.put("FileSize", fileData.trim().length.toString())
        values.put("Caption", caption)
        values.put("DateTime", dateTime)
        // A key that matches a name put earlier, such as Type, replaces that value, while Qmip and
        // AuditCode are put afterwards and so override a key of the same name.
        if(key != "") {
            values.put(key, id)
        }
        if(key2 != "") {
            values.put(key2, id2)
        }
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Both signature strings are sent unchanged; no FileSize is computed for them.
     */
    fun saveSignatureParams(auditCode: String, comments: String, inspector: String, inspectorSignatures: String,
                            manufacturer: String, manufacturerSignatures: String) : ContentValues {
        val values = ContentValues()
        values.put("Inspector", inspector)
        values.put("Comments", comments)
        values.put("InspectorSignatures", inspectorSignatures)
        values.put("ManufacturerSignatures", manufacturerSignatures)
        values.put("Manufacturer", manufacturer)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * applicable, airwayBill and comments are all sent even when empty.
     */
    fun saveAirwayParams(auditCode: String, applicable: String, airwayBill: String, comments: String) : ContentValues {
        val values = ContentValues()
        values.put("Comments", comments)
        values.put("Applicable", applicable)
        values.put("AirwayBill", airwayBill)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Sends cap as one string with the audit code.
     */
    fun saveCapParams(auditCode: String, cap: String) : ContentValues {
        val values = ContentValues()
        values.put("Cap", cap)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Reads summary.txt and maps it with Gson to WorkmanshipSummary. AuditCode, Comments and
     * AuditResult are put before the try, so they stay in the request even when a later step
     * fails.
     */
    fun saveSummaryParams(context: Context, auditCode: String): ContentValues {
        val values = ContentValues()
        val auditInfo = Common.readAuditFile(context, auditCode, "summary.txt")
        val ret = Gson().fromJson(auditInfo, WorkmanshipChecklistActivity.WorkmanshipSummary::class.java)
        values.put("AuditCode", auditCode)
        values.put("Comments", ret.comments)
        values.put("AuditResult", ret.result)
        // An exception inside this block keeps every value put before it and skips the rest;
        // nothing is rolled back.
        try {
            values.put("ApprovedSample", ret.approvedSamples)
            values.put("ApprovedTrims", ret.trimCard)
            values.put("Knitted", ret.knitted)
            values.put("Dyed", ret.dyed)
            values.put("Cutting", ret.cutting)
            values.put("Sewing", ret.sewing)
            values.put("Finishing", ret.finishing)
            values.put("Packing", ret.packed)
            values.put("Embellishment", ret.embellishing)
            values.put("CheckersSummary", ret.checkersSummary)
            // Each checklist entry adds two keys from its id, so id 3 gives Checklist3 and
            // Checklist3Comments. A null checklist throws here and is caught, leaving the earlier
            // fields but no checklist keys.
            for (obj in ret.checklist!!) {
                values.put("Checklist"+obj.id, obj.checklist)
                values.put("Checklist"+obj.id+"Comments", obj.checklistComments)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    fun saveSalesParams(context: Context, auditCode: String): ContentValues {
        val values = ContentValues()
        var fileName = "packaging.txt"
        // labeling.txt takes precedence: packaging.txt is read only when no labeling file exists
        // for this audit.
        if (Common.isAuditFileExist(context, auditCode, "labeling.txt")) {
            fileName = "labeling.txt"
        }

        val auditInfo = Common.readAuditFile(context, auditCode, fileName)
        val gson = Gson()
        // The same Gson instance is reused below to turn the details list back into JSON text.
        val ret = gson.fromJson(auditInfo, SalesActivity.SalesData::class.java)
        values.put("TotalCartons", ret.totalCartons)
        values.put("AuditResult", ret.auditResult)
        values.put("SampleSize", ret.sampleSize)
        values.put("Comments", ret.comments)
        var details = ""
        try {
            // without saved details every sampled carton is reported as passed
            if (ret.details?.size == 0) {
                val jsonArray = JSONArray()
                for (i in 1..Integer.valueOf(ret.sampleSize)) {
                    val jsonObject = JSONObject()
                    jsonObject.put("Index", i.toString())
                    jsonObject.put("CartonNo", i.toString())
                    jsonObject.put("Result", "P")
                    jsonArray.put(jsonObject)
                }
                details = jsonArray.toString()
            } else {
                // Saved details are sent as Gson's JSON text of the list, in the list's order.
                details = gson.toJson(ret.details)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Details is always put; if sampleSize cannot be turned into an integer, the exception
        // above is caught and Details is sent as an empty string.
        values.put("Details", details)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * The picture fields follow the defect builders: fileName under Picture, fileData under
     * PictureData, and FileSize as its trimmed length.
     */
    fun saveSalesDefectParams(auditCode: String, dateTime: String, fileName: String, fileData: String, defectCode: String, sampleNo: String, reportId: String) : ContentValues {
        val values = ContentValues()
        values.put("Picture", fileName)
        values.put("PictureData", fileData)
        values.put("FileSize", fileData.trim().length.toString())
        values.put("DefectCode", defectCode)
        values.put("DateTime", dateTime)
        values.put("SampleNo", sampleNo)
        values.put("ReportId", reportId)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Sends the final result with location, times and the separate comment fields.
     */
    fun saveAuditResultParams(auditCode: String, auditResult: String, latitude: String, longitude: String, dateTime: String,
                              startDateTime: String, comments: String, measurementsComments: String,
                              measurementsResult: String, merchComments: String, specComments: String, otherComments: String,
                              fittingComments: String, noteSuggestions: String, destination: String) : ContentValues {
        val values = ContentValues()
        values.put("Comments", comments)
        values.put("AuditResult", auditResult)
        values.put("Latitude", latitude)
        values.put("Longitude", longitude)
        values.put("DateTime", dateTime)
        values.put("StartDateTime", startDateTime)
        // EndDateTime has no argument of its own: it repeats dateTime, so DateTime and EndDateTime
        // always carry the same value.
        values.put("EndDateTime", dateTime)
        values.put("MeasurementsComments", measurementsComments)
        values.put("MeasurementsResult", measurementsResult)
        values.put("MerchComments", merchComments)
        values.put("SpecComments", specComments)
        values.put("OtherComments", otherComments)
        values.put("FittingComments", fittingComments)
        values.put("NoteSuggestions", noteSuggestions)
        values.put("Destination", destination)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Mentions, Parent and Id are each omitted when empty; AuditCode and Comments are always sent,
     * and this builder never adds Qmip.
     */
    fun getSaveCommentParams(
        auditCode: String,
        comments: String,
        parent: String,
        id: String,
        mentions: String
    ) : ContentValues {
        val values = ContentValues()
        values.put("AuditCode", auditCode)
        values.put("Comments", comments)
        if (mentions != "") {
            values.put("Mentions", mentions)
        }
        if (parent != "") {
            values.put("Parent", parent)
        }
        if (id != "") {
            values.put("Id", id)
        }
        return values
    }

    /**
     * Sends only the audit and comment codes, with no Qmip key.
     */
    fun getDeleteCommentParams(auditCode: String, commentId: String) : ContentValues {
        val values = ContentValues()
        values.put("AuditCode", auditCode)
        values.put("CommentId", commentId)
        return values
    }

    /**
     * rolls is passed as one prepared string under Rolls; no Qmip key is added.
     */
    fun getSaveRollsInfoParams(auditCode: String, rolls: String) : ContentValues {
        val values = ContentValues()
        values.put("AuditCode", auditCode)
        values.put("Rolls", rolls)
        return values
    }

    /**
     * Same form as getSaveRollsInfoParams, with defects under Defects.
     */
    fun getSaveRollDefectsInfoParams(auditCode: String, defects: String) : ContentValues {
        val values = ContentValues()
        values.put("AuditCode", auditCode)
        values.put("Defects", defects)
        return values
    }

    /**
     * measurements is sent as one string under Measurements, with no Qmip key.
     */
    fun getSavePrecutStagesParams(auditCode: String, measurements: String) : ContentValues {
        val values = ContentValues()
        values.put("AuditCode", auditCode)
        values.put("Measurements", measurements)
        return values
    }

    /**
     * Turns flat JSON object text into request fields, one per top-level key. Unlike the
     * file-based builders it does not catch parse errors: the JSONException declared here reaches
     * the caller, and no Qmip or AuditCode is added.
     */
    @Throws(JSONException::class)
    fun getCommonParams(data: String) : ContentValues {
        val obj = JSONObject(data)
        val iter = obj.keys()
        val values = ContentValues()
        while (iter.hasNext()) {
            val key = iter.next()
            // getString turns numbers and booleans into text, so 5 becomes "5", and nested objects
            // or arrays become their JSON text.
            val value = obj.getString(key)
            values.put(key, value)
        }
        return values
    }

    /**
     * All six status fields are always sent, and no Qmip key is added.
     */
    fun getSaveStatusParams(po: String, stage: String, startDate: String, endDate: String, completed: String, color: String) : ContentValues {
        val values = ContentValues()
        values.put("Po", po)
        values.put("Stage", stage)
        values.put("StartDate", startDate)
        values.put("EndDate", endDate)
        values.put("Completed", completed)
        values.put("Color", color)
        return values
    }

    /**
     * Maps each of its 38 string arguments onto a key with the same name and a capital first
     * letter, sent even when empty; only Qmip is conditional, and it is put first.
     */
    fun getProtowareScheduleParams(
        reportType: String,
        brand: String,
        vendor: String,
        styleNo: String,
        sampleType: String,
        wash: String,
        auditor: String,
        requiredDate: String,
        receivedFromSampling: String,
        samplingComments: String,
        sent2Buyer: String,
        commentsSent: String,
        receivedFromBuyer: String,
        commentsReceived: String,
        sheetComments: String,
        fabricComp: String,
        fabricType: String,
        fabricColor: String,
        lining: String,
        interlining: String,
        trimsQuality: String,
        trimsColor: String,
        accessories: String,
        labels: String,
        careLabel: String,
        disclaimerLabel: String,
        inseamLabel: String,
        seasonLabel: String,
        addLabel: String,
        mainLabel: String,
        embPrint: String,
        washColor: String,
        ironBadge: String,
        rivets: String,
        buttons: String,
        outWaistBadge: String,
        threads: String,
        sizeQuantities: String
    ) : ContentValues {
        val values = ContentValues()
        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("ReportType", reportType)
        values.put("Brand", brand)
        values.put("Vendor", vendor)
        values.put("StyleNo", styleNo)
        values.put("SampleType", sampleType)
        values.put("Wash", wash)
        values.put("Auditor", auditor)
        values.put("RequiredDate", requiredDate)
        values.put("ReceivedFromSampling", receivedFromSampling)
        values.put("SamplingComments", samplingComments)
        values.put("Sent2Buyer", sent2Buyer)
        values.put("CommentsSent", commentsSent)
        values.put("ReceivedFromBuyer", receivedFromBuyer)
        values.put("CommentsReceived", commentsReceived)
        values.put("SheetComments", sheetComments)
        values.put("FabricComp", fabricComp)
        values.put("FabricType", fabricType)
        values.put("FabricColor", fabricColor)
        values.put("Lining", lining)
        values.put("Interlining", interlining)
        values.put("TrimsQuality", trimsQuality)
        values.put("TrimsColor", trimsColor)
        values.put("Accessories", accessories)
        values.put("Labels", labels)
        values.put("CareLabel", careLabel)
        values.put("DisclaimerLabel", disclaimerLabel)
        values.put("InseamLabel", inseamLabel)
        values.put("SeasonLabel", seasonLabel)
        values.put("AddLabel", addLabel)
        values.put("MainLabel", mainLabel)
        values.put("EmbPrint", embPrint)
        values.put("WashColor", washColor)
        values.put("IronBadge", ironBadge)
        values.put("Rivets", rivets)
        values.put("Buttons", buttons)
        values.put("OutWaistBadge", outWaistBadge)
        values.put("Threads", threads)
        values.put("SizeQuantities", sizeQuantities)
        return values
    }

    /**
     * ActivityCode is sent only when code is non-empty; location, date, times and details are
     * always present.
     */
    fun getSaveDetailsParams(code: String, location: String, date: String, startTime: String, endTime: String, details: String) : ContentValues {
        val values = ContentValues()
        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        if (code != "") {
            values.put("ActivityCode", code)
        }
        values.put("Location", location)
        values.put("Date", date)
        values.put("StartTime", startTime)
        values.put("EndTime", endTime)
        values.put("Details", details)
        return values
    }

    /**
     * Same keys as ppStyleParams, with Qmip put first instead of last.
     */
    fun getStyleSizesParams(brand: String, style: String) : ContentValues {
        val values = ContentValues()
        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("Brand", brand)
        values.put("Style", style)
        return values
    }

    /**
     * All four fields are optional; with every argument empty this returns an empty ContentValues,
     * as no Qmip key is ever added here.
     */
    fun getMonthYearParams(month: String, year: String, date: String, type: String) : ContentValues {
        val values = ContentValues()
        if (month != "") {
            values.put("Month", month)
        }
        if (year != "") {
            values.put("Year", year)
        }
        if (date != "") {
            values.put("Date", date)
        }
        if (type != "") {
            values.put("Type", type)
        }
        return values
    }

    /**
     * Each of color and po is added only when non-empty, so both empty gives an empty result.
     */
    fun getProdDetailsParams(color: String, po: String) : ContentValues {
        val values = ContentValues()
        if (color != "") {
            values.put("Color", color)
        }
        if (po != "") {
            values.put("Po", po)
        }
        return values
    }

    /**
     * Each of the four fields is added only when non-empty; no Qmip key here.
     */
    fun getPoDetailsParams(month: String, year: String, type: String, po: String) : ContentValues {
        val values = ContentValues()
        if (month != "") {
            values.put("Month", month)
        }
        if (year != "") {
            values.put("Year", year)
        }
        if (po != "") {
            values.put("Po", po)
        }
        if (type != "") {
            values.put("Type", type)
        }
        return values
    }

    /**
     * Each of the seven filters is added only when non-empty; for example month 03, an empty year
     * and pageNo 2 give only Month and PageNo.
     */
    fun getPosParams(month: String, year: String, status: String, type: String, brand: String, vendor: String, pageNo: String) : ContentValues {
        val values = ContentValues()
        if (month != "") {
            values.put("Month", month)
        }
        if (year != "") {
            values.put("Year", year)
        }
        if (status != "") {
            values.put("Status", status)
        }
        if (type != "") {
            values.put("Type", type)
        }
        if (brand != "") {
            values.put("Brand", brand)
        }
        if (vendor != "") {
            values.put("Vendor", vendor)
        }
        if (pageNo != "") {
            values.put("PageNo", pageNo)
        }
        return values
    }

    /**
     * Sends only the brand, plus Qmip when the flag is set.
     */
    fun getStyleParams(brand: String) : ContentValues {
        val values = ContentValues()
        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("Brand", brand)
        return values
    }

    /**
     * Both passwords are sent as given; nothing is compared or checked here.
     */
    fun getChangePwParams(oldPassword: String, newPassword: String) : ContentValues {
        val values = ContentValues()
        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("OldPassword", oldPassword)
        values.put("NewPassword", newPassword)
        return values
    }

    /**
     * method is passed through under Method with no checking of its value.
     */
    fun getSendCodeParams(method: String) : ContentValues {
        val values = ContentValues()
        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("Method", method)
        return values
    }

    /**
     * Sends the same Method key as getSendCodeParams plus the entered code.
     */
    fun getVerifyCodeParams(
        method: String,
        code: String
    ) : ContentValues {
        val values = ContentValues()
        if (Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("Method", method)
        values.put("Code", code)
        return values
    }

    /**
     * AuditCode is sent only when non-empty; every other argument is sent even when empty,
     * DeviceId comes from Common.getDeviceId rather than an argument, and no Qmip key is added.
     */
    fun getVmanScheduleParams(context: Context, auditCode: String, category: String, type: String, brand: String, vendor: String, unit: String, auditDate: String, questionsType: String, previousAudit: String, points: String, groupAudit: String, groupAuditId: String, auditSections: String) : ContentValues {
        val values = ContentValues()
        if (auditCode != "") {
            values.put("AuditCode", auditCode)
        }
        values.put("AuditCategory", category)
        values.put("AuditType", type)
        values.put("Brand", brand)
        values.put("Vendor", vendor)
        values.put("Unit", unit)
        values.put("AuditDate", auditDate)
        values.put("QuestionsType", questionsType)
        values.put("PreviousAudit", previousAudit)
        values.put("Points", points)
        values.put("GroupAudit", groupAudit)
        values.put("GroupAuditId", groupAuditId)
        values.put("AuditSections", auditSections)
        values.put("DeviceId", Common.getDeviceId(context))
        return values
    }

    /**
     * Sends category, type and brand, all present even when empty.
     */
    fun getAuditPointsParams(category: String, type: String, brand: String) : ContentValues {
        val values = ContentValues()
        values.put("AuditCategory", category)
        values.put("AuditType", type)
        values.put("Brand", brand)
        return values
    }

    /**
     * Bundles each .txt file from fAuditDir with the stored error message and a time stamp from
     * Common.getDateTime.
     */
    fun getFailureParams(context: Context, auditCode: String, fAuditDir: File) : ContentValues {
        val values = ContentValues()
        values.put("DateTime", Common.getDateTime())
        // Names are lower-cased before the suffix check, so .TXT also matches. The names are
        // listed from fAuditDir, but their text is read through Common.readAuditFile with
        // auditCode, so the directory passed must be that audit's.
        val files = fAuditDir.list { dir, name -> name.lowercase().endsWith(".txt") }
        for (i in files.indices) {
            val data = Common.readAuditFile(context, auditCode, files[i])
            // Numbering is one-based by position in the listing, and an empty file keeps its
            // number: with three files where the second reads empty, only File1 and File3 keys
            // appear.
            if (data != "") {
                values.put("File"+(i + 1).toString()+"Name", files[i])
                values.put("File"+(i + 1).toString()+"Data", data)
            }
        }
        // Files is the count of listed files, including those skipped as empty, so it can exceed
        // the number of File pairs sent.
        values.put("Files", files.size.toString())
        val sp = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
        // The message comes from the Info preferences under auditCode plus Message, so audit A12
        // reads A12Message; none stored gives an empty string.
        values.put("Error", sp.getString(auditCode+"Message", ""))
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }

    /**
     * Attachments are numbered from zero: two attachments give Files=2, then File0Data, File0Ext,
     * File1Data and File1Ext, each read through Common.
     */
    fun getReplyTicketParams(ticket: String, message: String, close: String, attachments: ArrayList<String>) : ContentValues {
        val values = ContentValues()
        values.put("Ticket", ticket)
        values.put("Message", message)
        values.put("Close", close)
        values.put("Files", attachments.size.toString())
        for (i in 0 until attachments.size) {
            values.put("File${i}Data", Common.getFileData(attachments[i]))
            values.put("File${i}Ext", Common.getFileExtension(attachments[i]))
        }
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Sends only the ticket, plus Qmip when the flag is set.
     */
    fun getTicketParams(ticket: String) : ContentValues {
        val values = ContentValues()
        values.put("Ticket", ticket)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Attachments use the same zero-based File numbering as getReplyTicketParams, unlike the
     * one-based numbering in getFailureParams.
     */
    fun getCreateTicketParams(
        department: String,
        subject: String,
        message: String,
        priority: String,
        attachments: ArrayList<String>
    ) : ContentValues {
        val values = ContentValues()
        values.put("Department", department)
        values.put("Subject", subject)
        values.put("Message", message)
        values.put("Priority", priority)
        values.put("Files", attachments.size.toString())
        for (i in 0 until attachments.size) {
            values.put("File${i}Data", Common.getFileData(attachments[i]))
            values.put("File${i}Ext", Common.getFileExtension(attachments[i]))
        }
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        return values
    }

    /**
     * Info is fixed to Y; only the audit code varies.
     */
    fun getEmailParams(auditCode: String) : ContentValues {
        val values = ContentValues()
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        values.put("Info", "Y")
        return values
    }

    /**
     * userIds and others are each sent as one string, so any list form is up to the caller.
     */
    fun sendEmailParams(auditCode: String, userIds: String, others: String) : ContentValues {
        val values = ContentValues()
        values.put("Users", userIds)
        values.put("Others", others)
        if(Common.isQmip) {
            values.put("Qmip", "Y")
        }
        values.put("AuditCode", auditCode)
        return values
    }
}
