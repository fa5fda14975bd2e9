package com.melnetro.qbeta

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnFailureListener
import com.google.gson.Gson
import com.melnetro.qbeta.models.DefectTypes
import com.melnetro.qbeta.models.StatusData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean

class Common {

    companion object {

        private val isThreadRunning = AtomicBoolean()

        /**
         * Starts the sync service unless a sync is already running
         */
        fun syncAudits(context: Context) {

            // The flag is checked before the service lookup, so a sync running on a thread blocks
            // a new start even when no service instance is listed.
            if (Common.isThreadRunning().get()) {
                Log.e(SYNC_TAG, "thread is already running");
                return
            }

            if (Common.isServiceRunning(context, SyncService::class.java)) {
                Log.e("SyncService", "Service is already running");
                return;
            }

            val syncIntent = Intent(context, SyncService::class.java)

            // A plain start is tried first. If it throws, for example when a background start is
            // not allowed, the foreground-service variants are tried in turn. Every failure is
            // only logged, so the caller never learns whether the start worked.
            try {
                Log.e(SYNC_TAG, "foreground service started --2");
                context.startService(syncIntent);
            } catch (e:Exception){
                try {
                    Log.e(SYNC_TAG, "foreground service started");
                    ContextCompat.startForegroundService(context, syncIntent)
                }  catch (e:Exception){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Log.e(SYNC_TAG, "foreground service started --1");
                            context.startForegroundService(syncIntent);
                        } catch (r:Exception) {
                            r.printStackTrace()
                        }
                    }else{
                        try {
                            Log.e(SYNC_TAG, "foreground service started --2");
                            context.startService(syncIntent);
                        } catch (r:Exception) {
                            r.printStackTrace()
                        }
                    }
                }

            }

         }

        /**
         * Returns the UTF-8 MD5 digest as hex built byte by byte. The formatting rule of the loop
         * below decides the exact output length.
         */
        fun md5(sValue: String): String {
            try {

                val digest = MessageDigest.getInstance("MD5")
                digest.update(sValue.toByteArray(charset("UTF-8")))
                val messageDigest = digest.digest()

                // Create Hex String
                val hexString = StringBuilder(messageDigest.size * 2)
                for (aMessageDigest in messageDigest) {
                    // Kotlin Byte is signed, so bytes from 0x80 upward are negative and also pass
                    // this check. Their toInt() is sign-extended, so toHexString gives "ffffff.."
                    // plus an extra leading "0" instead of two hex digits.
                    if (aMessageDigest < 16)
                        hexString.append('0')
                    hexString.append(Integer.toHexString(aMessageDigest.toInt()))
                }
                return hexString.toString()

            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("MD5 should be supported", e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("UTF-8 should be supported", e)
            }

        }

        /**
         * Returns the whole file as Base64 text with DEFAULT line breaks. If the file cannot be
         * opened, it returns "". If reading stops partway, it returns the bytes read so far.
         */
        fun getFileData(sFile: String): String {

            var sFileName = sFile
            var sFileContent = ""

            try {
                if (sFileName.startsWith("file:/")) {
                    sFileName = sFileName.replace("file:///", "/").replace("file:/", "/")
                }
                val byteBuffer = ByteArrayOutputStream()
                val fInputFile = FileInputStream(sFileName)

                val buffer = ByteArray(8192)
                var len: Int
                try {
                    while (true) {
                        len = fInputFile.read(buffer)
                        if (len == -1) {
                            break
                        }
                        byteBuffer.write(buffer, 0, len)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                sFileContent = Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT)
            } catch (e: Exception) {
                Log.e("exception", e.toString())
                e.printStackTrace()
            }

            return sFileContent

        }

        fun getFileExtension(sFile: String): String {
            // With no dot, lastIndexOf gives -1, so the whole string is returned. A name ending in
            // "." gives "".
            return sFile.substring(sFile.lastIndexOf(".") + 1)
        }

        fun addPicToGallery(context: Context, photoPath: String?) {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val f = File(photoPath)
            val contentUri = Uri.fromFile(f)
            mediaScanIntent.data = contentUri
            context.sendBroadcast(mediaScanIntent)
        }

        /**
         * Returns false on any failure, including a null file, and the destination may then be
         * left partly written.
         */
        fun copyFile(fSource: File?, fDestination: File?): Boolean {

            try {

                val source = FileInputStream(fSource).channel
                val destination = FileOutputStream(fDestination).channel

                // transferTo copies up to source.size() bytes from offset 0, and a destination
                // that already exists is truncated by FileOutputStream.
                source.transferTo(0, source.size(), destination)
                source.close()
                destination.close()

                return true
            } catch (e: Exception) {
                return false
            }


        }

        fun resizeImage(fInputFile: File, fOutputFile: File, iMaxDimension: Int): Boolean {
            return resizeImage(fInputFile, fOutputFile, iMaxDimension, DEFECT_IMG_QUALITY)
        }

        fun resizeImage(fInputFile: File, fOutputFile:File, iMaxDimension: Int, iQuality: Int): Boolean {

            var result = true
            try {
                val istream = FileInputStream(fInputFile)

                //Decode image size
                val o = BitmapFactory.Options()
                o.inJustDecodeBounds = true

                BitmapFactory.decodeStream(istream, null, o)
                istream.close()

                var width_tmp = o.outWidth
                var height_tmp = o.outHeight

                val istream2 = FileInputStream(fInputFile)

                //Decode with inSampleSize
                val o2 = BitmapFactory.Options()
                // Integer division gives the sample factor, e.g. 4000x3000 with max 1000 gives
                // max(4, 3) = 4. If both sides are below the max, the factor is 0, which the
                // decoder treats as 1. An iMaxDimension of 0 throws ArithmeticException, and that
                // is not an IOException, so it escapes this method.
                o2.inSampleSize = Math.max(width_tmp/iMaxDimension, height_tmp/iMaxDimension)

                var bitmap = BitmapFactory.decodeStream(istream2, null, o2)

                val matrix = Matrix()
                val imgWidth  = bitmap!!.width.toFloat()
                val imgHeight = bitmap.height.toFloat()
                val src = RectF(0f, 0f, imgWidth, imgHeight)
                val dest = RectF(0f, 0f, iMaxDimension.toFloat(), iMaxDimension.toFloat())
                // CENTER fit keeps the aspect ratio inside an iMaxDimension square, so both scale
                // entries are the same. For example, 1000x750 into 800 gives a scale of 0.8 and an
                // output of 800x600.
                matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER)

                var scale = FloatArray(9)
                matrix.getValues(scale)
                bitmap = Bitmap.createScaledBitmap(bitmap,(bitmap.width * scale[Matrix.MSCALE_X]).toInt(),(bitmap.height * scale[Matrix.MSCALE_Y]).toInt(),true)

                try {
                    val output = FileOutputStream(fOutputFile)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, iQuality, output)

                    // EXIF is copied after the JPEG is written because ExifInterface can only
                    // rewrite attributes of a file that already holds image data.
                    var exif = ExifInterface(fInputFile.absolutePath)
                    val sExifData = arrayOf("FNumber","DateTime","ExposureTime","Flash","FocalLength","GPSAltitude","GPSAltitudeRef","GPSDateStamp","GPSLatitude","GPSLatitudeRef","GPSLongitude","GPSLongitudeRef","GPSProcessingMethod","GPSTimeStamp","ISOSpeedRatings","Make","Model","Orientation","WhiteBalance")

                    var exif2 =  ExifInterface(fOutputFile.absolutePath)

                    for (dataIndex in sExifData.indices){
                        val curValue = exif.getAttribute(sExifData[dataIndex])
                        if (curValue != null) {
                            exif2.setAttribute(sExifData[dataIndex], curValue)
                        }
                    }
                    // Both size tags are written as iMaxDimension even when the scaled bitmap is
                    // smaller on one side, such as 800x600.
                    exif2.setAttribute("ImageWidth", iMaxDimension.toString())
                    exif2.setAttribute("ImageLength", iMaxDimension.toString())
                    exif2.saveAttributes()
                    result = true
                }catch (e: Exception){
                    Log.e("Exception", "Resize ERROR : " + fOutputFile.absolutePath + " :: " + e)
                    result = false
                }
            } catch (e: IOException) {
                Log.e("Exception", "Resize ERROR ::: " + fOutputFile.absolutePath + " :: " + e)
                result = false
            }


            return result
        }

        /**
         * Only the 90, 180 and 270 tags cause a rotation. Mirrored or missing orientations leave
         * the file as it is.
         */
        fun rotateToCorrectAngle(fPicture: File) {
            try {
                val exif = ExifInterface(fPicture.absolutePath)


                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )

                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotateImage(fPicture, 180f)
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotateImage(fPicture, 270f)
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotateImage(fPicture, 90f)
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        /**
         * Copies the content behind the uri into a new file and returns its path. It returns null
         * when the uri has no authority or the copy fails.
         */
        fun getPathFromInputStreamUri(context: Context, uri: Uri): String? {
            var inputStream: InputStream? = null
            var filePath: String? = null

            if (uri.authority != null) {
                try {

                    inputStream = context.contentResolver.openInputStream(uri) // context needed
                    val photoFile = createTemporalFileFrom(inputStream)

                    filePath = photoFile?.absolutePath

                } catch (e: Exception) {
                    e.printStackTrace()

                } finally {
                    try {
                        inputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            return filePath
        }

        private fun createTemporalFileFrom(inputStream: InputStream?): File? {
            var targetFile: File? = null
            if (inputStream != null) {
                var read: Int
                val buffer = ByteArray(8 * 1024)
                // The name is based on the current time in milliseconds, so two copies made in the
                // same millisecond use the same path and the second overwrites the first.
                targetFile = File(downloadsDir + System.currentTimeMillis() + ".jpg")
                val outputStream = FileOutputStream(targetFile!!)
                while (true) {
                    read = inputStream!!.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return targetFile
        }

        fun status(stats: String, message: String):String{
            var statuDat = StatusData()
            statuDat.status = stats
            statuDat.message = message
            return Gson().toJson(statuDat).toString()
        }

        fun getStatus(data:String): StatusData {
            return Gson().fromJson(data,StatusData::class.java)
        }

        /**
         * Writes the rotated JPEG at quality 90 to "rotated.tmp" next to the source, then replaces
         * the source with it. Two rotations running in the same folder share that temporary name.
         */
        fun rotateImage(fSource: File, fAngle: Float): Boolean {

            try {
                val bmpSource = BitmapFactory.decodeFile(fSource.absolutePath)

                val matrix = Matrix()
                matrix.setRotate(fAngle)


                val bmpRotated = Bitmap.createBitmap(
                    bmpSource, 0, 0, bmpSource.width,
                    bmpSource.height, matrix, true
                )

                val tmpFile = File(fSource.parent, "rotated.tmp")
                val out = FileOutputStream(tmpFile)

                bmpRotated!!.compress(Bitmap.CompressFormat.JPEG, 90, out)

                // Copy the old attributes and reset the orientation
                val exIF = ExifInterface(fSource.absolutePath)

                val sExifData = arrayOf(
                    "FNumber",
                    "DateTime",
                    "ExposureTime",
                    "Flash",
                    "FocalLength",
                    "GPSAltitude",
                    "GPSAltitudeRef",
                    "GPSDateStamp",
                    "GPSLatitude",
                    "GPSLatitudeRef",
                    "GPSLongitude",
                    "GPSLongitudeRef",
                    "GPSProcessingMethod",
                    "GPSTimeStamp",
                    "ISOSpeedRatings",
                    "Make",
                    "Model",
                    "WhiteBalance"
                )

                val exIF2 = ExifInterface(tmpFile.absolutePath)
                for (i in sExifData.indices) {
                    val curValue = exIF.getAttribute(sExifData[i])
                    if (curValue != null) {
                        exIF2.setAttribute(sExifData[i], curValue)
                    }
                }

                // Orientation is reset to 1 (normal) because the pixels are now upright, and
                // keeping the old tag would make viewers rotate the image a second time.
                exIF2.setAttribute("Orientation", "1")
                exIF2.saveAttributes()

                // The source is deleted before the rename, so if the rename fails only the
                // temporary file is left.
                fSource.delete()
                tmpFile.renameTo(fSource)

                return true

            } catch (ex: Exception) {
                return false
            }

        }

        fun turnOnBluetooth(objActivity: Activity) {
            try {
                // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). On older
                // versions the enable request is always sent.
                if(ActivityCompat.checkSelfPermission(objActivity, android.Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                    objActivity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 9003)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun isGpsOn(objContext: Context): Boolean {
            val manager = objContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            try {
                // Either the GPS or the network provider being on counts as location on. Any
                // exception is treated as off.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return true
                }
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    return true
                }
            } catch (e: Exception) {

            }

            return false
        }

        fun turnOnGps(objActivity: Activity?) {
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 10000
            // The fastest interval is a fifth of the 10 s interval, which is 2 s.
            locationRequest.fastestInterval = (10000 / 5).toLong()

            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setNeedBle(true)
            builder.setAlwaysShow(true)

            val result = LocationServices.getSettingsClient(objActivity!!).checkLocationSettings(builder.build())

            result.addOnSuccessListener(objActivity) { response ->
                response.locationSettingsStates
            }

            result.addOnFailureListener(objActivity, OnFailureListener { e ->
                val statusCode = (e as ApiException).statusCode
                when (statusCode) {

                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        try {

                            // RESOLUTION_REQUIRED is handled by showing the system dialog with
                            // request code 9004. All other status codes are ignored.
                            val resolvableApiException = e as ResolvableApiException
                            resolvableApiException.startResolutionForResult(objActivity, 9004)
                        } catch (sendEx: IntentSender.SendIntentException) {

                        }

                    }
                }
            })
        }

        fun hasPermissions(objContext: Context): Boolean {
            val targetSdkVersion = objContext.applicationInfo.targetSdkVersion
            if (objContext.applicationContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH)!= PackageManager.PERMISSION_GRANTED) {
                return false
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q) {
                if (objContext.applicationContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            } else {
                if (objContext.applicationContext.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        fun isBluetoothOn(): Boolean {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            return if (bluetoothAdapter == null) {
                false
            } else {
                bluetoothAdapter.isEnabled()
            }
        }

        /**
         * Returns the largest power of two that keeps both halved sides at or above the request.
         * For example, 4000x3000 to 1000x750 gives 4, since 2000/2 >= 1000 and 1500/2 >= 750, but
         * 2000/4 < 1000.
         */
        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {

                val halfHeight = height / 2
                val halfWidth = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth
                ) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        fun decodeSampledBitmapFromResource(
            res: Resources?,
            resId: String?,
            reqWidth: Int,
            reqHeight: Int
        ): Bitmap? {

            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. resId
            // is used as a file path here.
            BitmapFactory.decodeFile(resId, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory the decoded
            // bitmap needs.
            options.inPreferredConfig = Bitmap.Config.RGB_565
            options.inDither = true
            return BitmapFactory.decodeFile(resId, options)
        }
        fun getResultColor(context: Context, result: String): String{
            val auditLoginData = Common.getLoginData(context = context)
            val loginData = auditLoginData.data

            var daTypes:List<DefectTypes>? = loginData?.loginData?.quonda?.auditResults

            // A missing result list throws. An unmatched code falls back to the default colour
            // below, and the matching ignores case.
            for (objDef in daTypes!!) {
                if(result.equals(objDef.code, true)){
                    return objDef.color
                }
            }
            return "#328660"
        }

    }

}
