package com.melnetro.qbeta

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.melnetro.qbeta.models.Login

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import kotlin.text.Charsets

class Common {
    companion object {
        private var isQuonda = false

        fun getAppDir(cContext: Context): String {
            // getDir creates the directory if needed. mkdirs is then a no-op, and the mode only
            // sets the permissions when creating.
            val fAppDir = cContext.getDir(APP_DIR, Context.MODE_APPEND)
            try {
                fAppDir.mkdirs()
            } catch (e: Exception) {
            }
            val sAppDir: String = fAppDir.absolutePath
            return sAppDir
        }

        fun getAuditDir(cContext: Context, sAuditCode: String): String {
            return getAuditDir(cContext, sAuditCode, false)
        }

        /**
         * Creates the directory only when bCreateDir is true. Callers that just check paths pass
         * false so nothing is created.
         */
        fun getAuditDir(cContext: Context, sAuditCode: String, bCreateDir: Boolean): String {
            val sAuditDir = getAppDir(cContext) + File.separator + sAuditCode + File.separator
            val fAuditDir = File(sAuditDir)
            if (bCreateDir) {
                try {
                    fAuditDir.mkdirs()
                } catch (e: Exception) {
                    Log.e("Exception", "Audit Folder :: $e")
                }
            }
            return fAuditDir.absolutePath
        }

        fun writeDirFile(context: Context, data: String, file: String, validateJson: Boolean): Boolean {
            // Blank data is refused before the file is opened, so an existing file is never
            // truncated to empty.
            if (data.trim().isEmpty()) return false

            val dirPath = getAppDir(context)
            val dir = File(dirPath)
            var file = File(dir, file)
            var jsonData = data

            if (validateJson) {
                try {
                    val gson = Gson()
                    val jsonElement = gson.fromJson(data, JsonElement::class.java)
                    // Only an object or an array is accepted. A bare string, a number or JSON null
                    // is rejected, and the text is written back in Gson's compact form.
                    if (jsonElement.isJsonObject || jsonElement.isJsonArray) {
                        jsonData = gson.toJson(jsonElement)
                    } else {
                        throw Exception("Invalid JSON format")
                    }

                } catch (e: Exception) {
                    return false
                }

            }

            try {
                // FileOutputStream truncates, so the whole file is replaced on every write.
                BufferedWriter(OutputStreamWriter(FileOutputStream(file), "UTF-8")).use { writer ->
                    writer.write(jsonData)
                    writer.flush()
                }
                return true

            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }

        fun readDirFile(context: Context, file: String): String {
            var line: String? = null
            val dirPath = getAppDir(context)
            val dir = File(dirPath)
            val file = File(dir, file)
            var fileData = StringBuilder()

            if (file.exists()) {
                try {
                    // readLine drops the line breaks, so multi-line text comes back joined into
                    // one line. That is harmless for JSON but changes other content.
                    BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader ->
                        while (reader.readLine().also { line = it } != null) {
                            fileData.append(line)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // A missing or unreadable file gives an empty string, not null.
            return fileData.toString()
        }

        fun getLoginData(context: Context): Login {
            val share = context.getSharedPreferences("Info", Context.MODE_PRIVATE)
            val s = share.getString(LOGIN_DATA, "")
            val gson = Gson()
            // If no login is saved, the empty string makes Gson return null even though the return
            // type is Login.
            return gson.fromJson(s, Login::class.java)
        }

        fun isFileExist(context: Context, auditCode: String, fileName: String): Boolean {
            val auditDirPath = getAuditDir(context, auditCode, false)
            val file = File(auditDirPath, fileName)
            return file.exists()
        }

        fun getLotData(context: Context, auditCode: String): AddLotDetailsActivity.AuditLotInfo {
            val json = readAuditFile(context, auditCode, "product-quantity.txt")
            val gson = Gson()
            // Uses readAuditFile for "product-quantity.txt" in the audit's own directory. Empty
            // content yields null here as well.
            return gson.fromJson(json, AddLotDetailsActivity.AuditLotInfo::class.java)
        }

        fun isNetworkAvailable(context: Context): Boolean {
            return try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Both available and connected are required. A network that is still connecting
                // counts as offline.
                cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isAvailable && cm.activeNetworkInfo!!.isConnected
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

        }

        fun showToast(context: Context, msg: String) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }

        fun getDownloadsDir(): String? {
            var sWorDir: String? = null
            // The public Downloads folder is shared storage, so writing to it can depend on
            // storage permissions.
            val fWorDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path)
            try {
                fWorDir.mkdirs()
            } catch (e: Exception) {
                Log.e("Exception", "Downloads Folder :: $e")
            }
            sWorDir = fWorDir.absolutePath
            return sWorDir
        }

        /**
         * Returns false on any IOException. Files already extracted stay on disk, and the streams
         * opened here are not closed on that path.
         */
        fun unzip(sZipFile: String?, sUnzipDir: String): Boolean {
            val fUnzipDir = File(sUnzipDir)
            if (!fUnzipDir.exists())
                fUnzipDir.mkdirs()

            val buffer = ByteArray(1024)
            try {
                val sBaseDir = fUnzipDir.canonicalPath + File.separator
                val fisFile = FileInputStream(sZipFile)
                val bisFile = ZipInputStream(fisFile)
                var zeEntry: ZipEntry? = bisFile.nextEntry

                while (zeEntry != null) {
                    val sFileName = zeEntry.name
                    val fUnzipFile = File(sUnzipDir + File.separator + sFileName)
                    // Entries whose canonical path falls outside the target directory, such as
                    // names containing "..", are skipped rather than written. The base path ends
                    // with a separator so a sibling like "out2" does not pass a check for "out".
                    if (!fUnzipFile.canonicalPath.startsWith(sBaseDir)) {
                        bisFile.closeEntry()
                        zeEntry = bisFile.nextEntry
                        continue
                    }
                    File(fUnzipFile.parent).mkdirs()
                    val fosFile = FileOutputStream(fUnzipFile)

                    while (true) {
                        // A read of 0 or -1 ends the current entry.
                        val len = bisFile.read(buffer)
                        if (len <= 0)
                            break
                        fosFile.write(buffer, 0, len)
                    }

                    fosFile.close()
                    bisFile.closeEntry()
                    zeEntry = bisFile.nextEntry
                }

                bisFile.closeEntry()
                bisFile.close()
                fisFile.close()
            } catch (e: IOException) {
                return false
            }
            return true
        }

        /**
         * Walks the tree depth-first and adds both files and directories to fList. Each directory
         * comes before its contents.
         */
        fun getFilesList(fDir: File, fList: ArrayList<File>) {
            val files = fDir.listFiles()

            if (files != null) {
                for (fFile in files) {
                    fList.add(fFile)
                    if (fFile.isDirectory)
                        getFilesList(fFile, fList)
                }
            }
        }

        fun writeZipFile(context: Context, fZipDir: File, fList: ArrayList<File>): Boolean {
            // The archive is named after the directory and placed in the app directory, replacing
            // any earlier zip of the same name.
            val fZipOp = File(getAppDir(context), fZipDir.name + ".zip")
            try {
                FileOutputStream(fZipOp).use { fos ->
                    ZipOutputStream(BufferedOutputStream(fos)).use { zos ->
                        for (fFile in fList) {
                            // Directories get no entry of their own. Their files keep the folder
                            // in the entry name, and empty directories are left out of the
                            // archive.
                            if (!fFile.isDirectory)
                                addToZip(fZipDir, fFile, zos)
                        }
                    }
                }
            } catch (e: IOException) {
                Log.e("zip_exception", "Zip Error: $e")
                return false
            }

            return true
        }

        /**
         * An IOException on one file is logged and that file is dropped, so writeZipFile still
         * returns true.
         */
        private fun addToZip(fZipDir: File, fEntry: File, zOutputStream: ZipOutputStream) {
            val BUFFER_SIZE = 1024
            try {
                FileInputStream(fEntry).use { fis ->
                    BufferedInputStream(fis, BUFFER_SIZE).use { origin ->
                        val path = fEntry.canonicalPath
                        // entry name is the path relative to the zipped directory
                        val unmodifiedFilePath = path.substring(fZipDir.canonicalPath.length + 1)

                        val ze = ZipEntry(unmodifiedFilePath)
                        zOutputStream.putNextEntry(ze)
                        val buffer = ByteArray(BUFFER_SIZE)
                        var count: Int = -1
                        while (origin.read(buffer).also { count = it } >= 0) {
                            zOutputStream.write(buffer, 0, count)
                        }

                        zOutputStream.closeEntry()
                    }
                }
            } catch (e: IOException) {
                Log.e("zip_exception", "Zip Error: $e")
            }

        }


        fun rotateBitmapOrientation(photoFilePath: String?): Bitmap? {
            val bmOptions = BitmapFactory.Options()
            bmOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(photoFilePath, bmOptions)
            val bitmap = BitmapFactory.decodeFile(photoFilePath, BitmapFactory.Options())

            // Read EXIF Data
            var exif: ExifInterface? = null
            try {
                exif = ExifInterface(photoFilePath!!)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val orientString = exif?.getAttribute(ExifInterface.TAG_ORIENTATION)
            // A missing tag, or EXIF that failed to load, counts as normal orientation. A
            // non-numeric tag value would throw NumberFormatException here.
            val orientation = orientString?.toInt()
                    ?: ExifInterface.ORIENTATION_NORMAL

            // Orientation values other than the three plain rotations, such as the mirrored ones,
            // are left unrotated.
            var rotationAngle = 0
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270

            // Rotate Bitmap
            val matrix = Matrix()
            val x = bitmap.width.toFloat()
            val y = bitmap.height.toFloat()
            // Rotating about the centre keeps the image in place. With filter set to true,
            // createBitmap resizes the output to fit the rotated bounds, so 90 and 270 degrees
            // swap width and height.
            matrix.setRotate(rotationAngle.toFloat(), x / 2, y / 2)
            // The crop size comes from the bounds-only decode, while the pivot comes from the full
            // decode. Both describe the same file, so the whole image is kept.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmOptions.outWidth, bmOptions.outHeight, matrix, true)

            // Return result
            return rotatedBitmap
        }

        fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
            try {
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    return true
                }
            } catch (e: FileNotFoundException) {
                Log.d("exception1", "File not found: $e")
            } catch (e: IOException) {
                Log.d("exception", "Error accessing file: $e")
            }

            return false
        }

        private fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)

            // This only checks for the internet capability, not that the network has been
            // validated.
            return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        }

        fun isQuonda(context: Context): Boolean {
            val share = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
            // Any stored value other than "true" in any letter case, including a missing one,
            // means false.
            val quonda = share.getString("Quonda", "")
            return quonda!!.equals("true", ignoreCase = true)
        }
    }
}
