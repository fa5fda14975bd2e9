package com.melnetro.qbeta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.media.ExifInterface
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.vman.vChooseActivity
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.text.Charsets

class Common {

    companion object {

        fun autoLogout(context: Activity) {
            try {
                // Current time is formatted and re-parsed in the configured zone; the parse drops
                // milliseconds, so date1TimeInMilli is whole seconds.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone(getTIME_ZONE())
                val currentDate = dateFormat.format(Date())
                val date1 = dateFormat.parse(currentDate)
                val date1TimeInMilli = date1.time

                // Logout is only checked while online.
                if (isNetworkAvailable(context)) {
                    val sessionTime = getLoginData(context).data?.loginData?.user?.sessionTime
                    val maxTime = 1

                    // Logs out when the stored session time is at least 1 and earlier than now in
                    // milliseconds, so a session time of 0 never triggers it. A null session time
                    // throws and is swallowed by the catch below.
                    if (sessionTime!! in maxTime..<date1TimeInMilli) {
                        logout(context)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * check is a one-element array so the caller sees the toggled state; true means expanded.
         */
        private fun setViewMore(check: BooleanArray, ivDropDown: ImageView, expandableLayout: ExpandableLayout, tvDropDownLabel: TextView, context: Context, tvCollapseExpand: View) {
            if (!check[0]) {
                ivDropDown.animate().rotation(180f).start()
                expandableLayout.expand(true)
                tvDropDownLabel.text = context.getString(R.string.showLess)
                check[0] = true
                return
            }
            ivDropDown.animate().rotation(0f).start()
            expandableLayout.collapse(true)
            tvDropDownLabel.text = context.getString(R.string.viewMore)
            check[0] = false
        }


        fun isLocationEnabled(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // This is a new method provided in API 28
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                lm.isLocationEnabled
            } else {
                // This was deprecated in API 28
                val mode = Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
                )
                mode != Settings.Secure.LOCATION_MODE_OFF
            }
        }

        /**
         * Returns the first address line, or "" when nothing is found or the geocoder fails.
         * Unparseable coordinates become 0.0, 0.0.
         */
        fun getGpsLocation(cContext: Context, sLatitude: String?, sLongitude: String?): String {
            var sAddress = ""
            try {
                val oGeo = Geocoder(cContext, Locale.getDefault())
                val oAddressList: List<Address> =
                    oGeo.getFromLocation(getDouble(sLatitude), getDouble(sLongitude), 1)!!
                if (oAddressList.size > 0) {
                    sAddress = oAddressList[0].getAddressLine(0)
                }
            } catch (ex: IOException) {
                Log.e("Location", "Geocoding ERROR: $ex")
            }
            return sAddress
        }

        fun customString(context: Context, s: String): String {
            val color = ContextCompat.getColor(context, R.color.tabColor)
            // The color int becomes ARGB hex and is parsed back to the same int, so the font tag
            // carries a decimal color value.
            val colorString = "#" + Integer.toHexString(color)
            val colorStringEnabled = Color.parseColor(colorString)
            return "<font color='$colorStringEnabled'> <b>$s</b></font>"
        }

        fun setDarkMode(context: Context, darkMode: String) {
            val sharedPreferences: SharedPreferences = context.getSharedPreferences(getUSER_INFO(), Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putString("DarkMode", darkMode)
            editor.apply()
        }

        /**
         * Reads from "Info" while setDarkMode writes to getUSER_INFO(); both must name the same
         * file for the value to round-trip. Returns "" when unset.
         */
        fun getDarkMode(context: Context): String {
            val preferences: SharedPreferences = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            return preferences.getString("DarkMode", "")!!
        }

        /**
         * The radius is 70dp with a light border, or 35dp with a grey border when isProtoware;
         * margin 2dp and border 1dp are converted to pixels.
         */
        fun setPicture(context: Context, url: String, ivPicture: ImageView, isProtoware: Boolean) {
            val sizeDp: Int
            val colorStringEnabled = if (!isProtoware) {
                sizeDp = 70
                "#F2F2F2"
            } else {
                sizeDp = 35
                "#808A9B"
            }

            val mImageRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat(), context.resources.displayMetrics).toInt()
            val mImageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.resources.displayMetrics).toInt()
            val mImageBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics).toInt()
            Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(context, mImageRadius, mImageBorder, colorStringEnabled, mImageMargin))).into(ivPicture)
        }

        /**
         * Prefers ANDROID_ID. When that is null or empty, a random UUID is used instead, which
         * differs on every call.
         */
        fun getDeviceId(context: Context): String {
            var deviceUuid: String? = ""

            try {
                deviceUuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (deviceUuid == null || deviceUuid.equals("", ignoreCase = true)) {
                deviceUuid = UUID.randomUUID().toString()
                // randomUUID never returns null or empty, so this retry never runs.
                if (deviceUuid == null || deviceUuid.equals("", ignoreCase = true)) {
                    try {
                        deviceUuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (deviceUuid == null || deviceUuid.equals("", ignoreCase = true)) {
                }
            }
            return deviceUuid!!
        }


        /**
         * Keeps the first entry for each key in input order; later entries with the same key are
         * dropped. Cost is quadratic in list size.
         */
        fun noRepeat(noRepeat: ArrayList<KeyValue>): ArrayList<KeyValue> {
            val values = ArrayList<KeyValue>()
            for (keyVal in noRepeat) {
                var b = true
                for (values1 in values) {
                    if (values1.key == keyVal.key || values1 == keyVal) {
                        b = false
                        break
                    }
                }
                if (b) {
                    values.add(keyVal)
                }
            }
            return values

        }

        /**
         * Finishes the activity only when no user is stored, i.e. after signout.
         */
        fun finishActivity(activity: Activity) {
            val sharedPref = activity.getSharedPreferences("Info", Activity.MODE_PRIVATE)
            var sUser = sharedPref.getString("User", "")
            if (sUser.equals("", true)) {
                activity.finish()
            }
        }


        fun getUser(): String {
            return getSUser()
        }

        /**
         * Null or malformed input gives 0.0 rather than an exception.
         */
        fun getDouble(sValue: String?): Double {
            try {
                return java.lang.Double.valueOf(sValue)
            } catch (e: Exception) {
            }
            return 0.0
        }

        /**
         * Null, malformed or out-of-range input gives 0.
         */
        fun getInt(sValue: String?): Int {
            try {
                return Integer.valueOf(sValue)
            } catch (e: Exception) {
            }
            return 0
        }

        /**
         * Parses with the device locale's separators, so "1,5" is 1.5 in a comma locale.
         * Unparseable input gives 0.0, since parse returns null instead of throwing.
         */
        fun parseDecimal(input: String): Double {
            var output: Number? = 0.0
            try {
                val format = NumberFormat.getNumberInstance(Locale.getDefault())
                output = format.parse(input, ParsePosition(0))
            } catch (ignore: Exception) {
            }
            return output?.toDouble() ?: 0.0
        }

        fun setDefaultLanguage(context: Context) {
            val sysLang: String = Locale.getDefault().language
            val resources = context.resources
            val displayMetrics = resources.displayMetrics
            val configuration = resources.configuration
            configuration.setLocale(Locale(sysLang))
            resources.updateConfiguration(configuration, displayMetrics)
        }

        /**
         * Clears the stored user and API URL before the login screen opens, so the restarted flow
         * finds no session.
         */
        fun signout(activity: Activity) {
            val editor = activity.getSharedPreferences(getUSER_INFO(), Context.MODE_PRIVATE).edit()
            editor.putString("SyncService", "N")
            editor.putString("User", "")
            editor.putString("ApiUrl", "")
            editor.apply()
            setSUser("")
            activity.finish()
            val intent = Intent(activity, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // Assigning flags replaces NO_ANIMATION, so only CLEAR_TOP applies.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
        }


        /**
         * An unset language gives Locale(""), the root locale.
         */
        fun setLanguage(context: Context) {
            val sharedPreferences = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val lang = sharedPreferences.getString("Language", "")
            val resources: Resources = context.resources
            val displayMetrics: DisplayMetrics = resources.displayMetrics
            val configuration: Configuration = resources.configuration
            configuration.setLocale(Locale(lang))
            resources.updateConfiguration(configuration, displayMetrics)
        }

        fun isAuditFileExist(context: Context, auditCode: String, file: String): Boolean {
            val sAuditDirPath = getAuditDir(context, auditCode, false)
            val fFile = File(sAuditDirPath, file)
            return fFile.exists()
        }

        /**
         * Completion is marked only by the presence of completed.txt in the audit folder.
         */
        fun isAuditCompleted(context: Context, auditCode: String): Boolean {
            val sAuditDirPath = getAuditDir(context, auditCode, false)
            val fFile = File(sAuditDirPath, "completed.txt")
            return fFile.exists()
        }

        fun deleteAuditFile(context: Context, auditCode: String, file: String) {
            val sAuditDirPath = getAuditDir(context, auditCode, false)
            val fFile = File(sAuditDirPath, file)
            if (fFile.exists()) {
                fFile.delete()
            }

        }


        fun hideKeyboard(activity: Activity?) {
            // A null activity makes this cast throw.
            val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imm.isActive) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS) // hide
            }
        }

        /**
         * Zero-pads to two digits, so 7 becomes "07"; negatives come out as "0-5".
         */
        fun convertString(input: Int): String {
            return if (input >= 10) {
                input.toString()
            } else {
                "0$input"
            }
        }


        fun passwordChange(context: Context) {
            val intent = Intent(context, PasswordChangeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            // This assignment overwrites CLEAR_TASK; only CLEAR_TOP takes effect.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }

        fun syncStatusChange(context: Context) {
            val intent = Intent(context, SyncStatusActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            // This assignment overwrites CLEAR_TASK; only CLEAR_TOP takes effect.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }

        fun checkStoragePermission(context: Context): Boolean {
            // From API 30, all-files access is checked in place of the legacy write permission;
            // both branches show the same toast on failure.
            if (Build.VERSION.SDK_INT >= 30){
                if (!Environment.isExternalStorageManager()){
                    val msg = context.getString(R.string.storagePermission)
                    showToast(context, msg)
                    return false
                }
            }else{
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    val msg = context.getString(R.string.storagePermission)
                    showToast(context, msg)
                    return false
                }
            }

            return true
        }

        fun readAuditFile(context: Context, auditCode: String, file: String): String {
            val sAuditDirPath = getAuditDir(context, auditCode, false)
            val fFile = File(sAuditDirPath, file)
            val oStringBuilder = StringBuilder()
            if (fFile.exists()) {
                try {
                    // Lines are joined without separators, so a multi-line file comes back as one
                    // line; this fits the compact JSON that writeAuditFile stores.
                    BufferedReader(InputStreamReader(FileInputStream(fFile), Charsets.UTF_8)).use { reader ->
                        var line: String? = reader.readLine()
                        while (line != null) {
                            oStringBuilder.append(line)
                            line = reader.readLine()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A missing or unreadable file yields "".
            return oStringBuilder.toString()
        }

        fun setLocationTag(fImageFile: File): Boolean {
            var bSuccess = false
            try {
                // Nothing is written unless both coordinates are non-empty; then the method
                // returns false without touching the file.
                if (!vChooseActivity.latitude.equals("") && !vChooseActivity.longitude.equals("")) {
                    val exif = ExifInterface(fImageFile.absolutePath)
                    Log.e("LocationService", "Tag Off " + vChooseActivity.latitude + " : " + vChooseActivity.longitude)
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, getGpsTag(vChooseActivity.latitude))
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, getGpsTag(vChooseActivity.longitude))
                    // Exactly 0 is tagged "S"/"W"; the sign is not stripped before getGpsTag, so a
                    // negative value keeps its "-" in the degree part.
                    if (vChooseActivity.latitude.toDouble() > 0) {
                        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
                    } else {
                        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S")
                    }

                    if (vChooseActivity.longitude.toDouble() > 0) {
                        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
                    } else {
                        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W")
                    }

                    // The attributes are only persisted here; a failure anywhere above leaves the
                    // file unchanged and returns false.
                    exif.saveAttributes()
                    bSuccess = true
                }
            } catch (e: Exception) {
                Log.e("LocationService", e.toString())
                bSuccess = false
            }
            return bSuccess
        }

        /**
         * Converts a decimal-degree string into the EXIF rational form "deg/1,min/1,sec/10^n".
         * Example: "31.5204" gives fraction 0.5204*60 = 31.224 minutes, so "31/1,31/1"; then
         * 0.224*60 = 13.44 seconds, giving "1344/100". Any failure returns whatever was built so
         * far, possibly "".
         */
        fun getGpsTag(sLatLng: String): String {
            var sGpsLoc = ""
            try {
                // Splits on the literal dot; an integer input with no fractional part throws on
                // index 1 and the result stays "".
                val sLocArr = sLatLng.split("\\.".toRegex()).toTypedArray()
                var sSec = (0.0 + ("0." + sLocArr[1]).toDouble() * 60).toString()
                sGpsLoc = sLocArr[0] + "/" + 1
                val sMinArr = sSec.split("\\.".toRegex()).toTypedArray()
                sGpsLoc += "," + sMinArr[0] + "/" + 1
                val df = DecimalFormat("#.#####")
                sSec = df.format(("0." + sMinArr[1]).toDouble() * 60).toDouble().toString()
                sMinArr[1] = sSec.split("\\.".toRegex()).toTypedArray()[1]
                var sDeno = "1"
                // The denominator gets one zero per fractional digit, so "13.44" becomes 1344/100.
                val iDeno = sMinArr[1].length
                for (i in 0 until iDeno) {
                    sDeno += "0"
                }
                sGpsLoc += "," + sSec.replace(".", "") + "/" + sDeno
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return sGpsLoc
        }

        /**
         * Returns true only when the file was written. Blank data, JSON that is neither object nor
         * array, or a write error all return false.
         */
        fun writeAuditFile(context: Context, data: String, auditCode: String, file: String, bCreateFolder: Boolean, validateJson: Boolean, showMessage: Boolean
        ): Boolean {
            if (data.trim().isEmpty()) {
                return false
            }
            val sAuditDirPath = getAuditDir(context, auditCode, bCreateFolder)
            val fLogFile = File(sAuditDirPath, file)
            var res: String
            if (validateJson) {
                try {
                    val gsonFormatter = Gson()
                    val oJsonElement = gsonFormatter.fromJson(data, JsonElement::class.java)
                    if (oJsonElement.isJsonObject || oJsonElement.isJsonArray) {
                        // The data is re-serialized through Gson, so the stored text is compact
                        // JSON rather than the caller's original text.
                        res = gsonFormatter.toJson(oJsonElement)
                    } else {
                        // Thrown on purpose so primitives share the invalid-JSON path below.
                        throw Exception(context.getString(R.string.invalidJSON))
                    }
                } catch (ex: Exception) {
                    if (showMessage) {
                        try {
                            val msg = context.getString(R.string.invalidJSON)
                            showToast(context, msg)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return false
                        }
                    }
                    return false
                }
            } else {
                res = data
            }
            try {
                // FileOutputStream truncates any existing file with this name.
                BufferedWriter(OutputStreamWriter(FileOutputStream(fLogFile), "UTF-8")).use { writer ->
                    writer.write(res)
                    writer.flush()
                    // Returning inside use still closes the writer first.
                    return true
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return false
        }
    }
}
