package com.melnetro.qbeta

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FilenameFilter
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the class Common: the companion's progress counting for an audit,
// with its file-name filters and small helpers. Members used here but declared in other parts:
// fun getAuditCode(): String
// fun listOfFiles(context: Context, auditCode: String, files: String): Array<String>?
// fun readAuditFile(context: Context, auditCode: String, file: String): String
// fun getAuditDir(cContext: Context, sAuditCode: String): String?
// fun getAuditDir(cContext: Context, sAuditCode: String, bCreateDir: Boolean): String?
class Common {
    companion object {


        /**
         * Counts the saved items of an audit to measure its progress. Each section file adds one,
         * and picture, defect and attachment lists add their length. Codes not starting with S, M
         * or C return 0.
         */
        fun getApiCallsCount(context: Context, sAuditCode: String): Int {
            var iProgressCount: Int = 0

            // The directory is resolved with the create flag set before the prefix check, so this
            // runs for every audit code.
            val sAuditDir: String = getAuditDir(context, sAuditCode, true)!!
            val file: File = File(sAuditDir)

            // only S, M and C audits are counted
            if (!sAuditCode.startsWith("S") && !sAuditCode.startsWith("M") && !sAuditCode.startsWith("C")) {
                return 0
            }

            // Names are lowercased before matching, so "Defects-1.TXT" is counted the same as
            // "defects-1.txt".
            val aTXTFiles: Array<String> = file.list(FilenameFilter { dir, sName -> sName.lowercase().startsWith("defects") && sName.lowercase().endsWith(".txt") })
            for (sTXTFile: String in aTXTFiles) {
                try {
                    val dataFile: File = File(sAuditDir, sTXTFile)
                    if (dataFile.exists()) {
                        val stringBuilder: StringBuilder = StringBuilder()
                        val reader: BufferedReader = BufferedReader(FileReader(dataFile))
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            stringBuilder.append(line)
                        }
                        reader.close()
                        // An empty file is skipped here, so it adds nothing instead of raising a
                        // parse error.
                        if (!stringBuilder.toString().equals("", true)) {
                            val jsonData: JSONObject = JSONObject(stringBuilder.toString())
                            // getString yields the JSON text of the value, so "Defects" parses
                            // whether it is stored as a nested array or as an encoded string.
                            val jsonDefects: JSONArray = JSONArray(jsonData.getString("Defects"))
                            for (i in 0..jsonDefects.length() - 1) {
                                // A defect with a "Pictures" key adds its picture count, which is
                                // zero for an empty list. A defect without the key adds one. For
                                // example, [{Pictures:[a,b]}, {}, {Pictures:[]}] adds 2 + 1 + 0 =
                                // 3.
                                if (jsonDefects.getJSONObject(i).has("Pictures")) {
                                    val jsonImgs: JSONArray = JSONArray(jsonDefects.getJSONObject(i).getString("Pictures"))
                                    if (jsonImgs.length() > 0)
                                        iProgressCount += jsonImgs.length()
                                } else {
                                    iProgressCount++
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("exception --D", e.toString())
                }
            }

            val aTXTProgressFiles: Array<String> = file.list(FilenameFilter { dir, sName -> sName.lowercase().startsWith("progress") && sName.lowercase().endsWith(".txt") })

            val aFabFaults: Array<String>? = listOfFiles(context, sAuditCode, "fabric-")
            val aGriegeFabrics: Array<String>? = listOfFiles(context, sAuditCode, "griege-fab-")
            val aGriegeDefects: Array<String>? = listOfFiles(context, sAuditCode, "griege-defect-")
            val aGriegeDefectsPictures: Array<String>? = listOfFiles(context, sAuditCode, "griege-def-images-")
            val aPrecutImages: Array<String>? = listOfFiles(context, sAuditCode, "precut-images-")
            val aSpecsFileNames: Array<String>? = listOfFiles(context, getAuditCode(), "sorted-specs-")
            iProgressCount += aSpecsFileNames!!.size
            iProgressCount += aFabFaults!!.size
            iProgressCount += aGriegeFabrics!!.size
            iProgressCount += aGriegeDefects!!.size
            iProgressCount += aGriegeDefectsPictures!!.size
            iProgressCount += aPrecutImages!!.size
            iProgressCount += aTXTProgressFiles.size

            if (File(sAuditDir, "product-quantity.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "cap.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "sav-front-image.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "sav-back-image.txt").exists()) {
                iProgressCount++
            }

            if (File(sAuditDir, "summary.txt").exists()) {
                iProgressCount++
            }
            val aMesaFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("measurements-") &&
                        sName.lowercase().endsWith(".txt")
            })
            iProgressCount += aMesaFiles.size

            // Only names ending in "fab.txt" match, so "weight-conformity-fabric.txt" is not
            // caught here. It is counted once by its own check below.
            val aWeightConfoFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("weight-conformity-") && sName.lowercase().endsWith("fab.txt")
            })
            iProgressCount += aWeightConfoFiles.size

            // "weight-conformity-piece.txt" ends in "ce.txt", not "pie.txt", so it is not counted
            // here as well as by its own check below.
            val aWeightConfoPieceFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("weight-conformity-") && sName.lowercase().endsWith("pie.txt")
            })
            iProgressCount += aWeightConfoPieceFiles.size
            if (File(sAuditDir, "weight-conformity-piece.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "weight-conformity-fabric.txt").exists()) {
                iProgressCount++
            }


            if (File(sAuditDir, "ean-codes.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "assortment.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "packaging.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "labeling.txt").exists()) {
                iProgressCount++
            }

            val aPackaging: Array<String> = file.list(FilenameFilter { dir, sName -> sName.lowercase().startsWith("packaging-") && sName.lowercase().endsWith(".txt") })
            iProgressCount += aPackaging.size
            val aLabeling: Array<String> = file.list(FilenameFilter { dir, sName -> sName.lowercase().startsWith("labeling-") && sName.lowercase().endsWith(".txt") })
            iProgressCount += aLabeling.size
            if (File(sAuditDir, "airway-bill.txt").exists()) {
                iProgressCount++
            }

            // Each of these files adds the length of its "Pictures" list. A missing, empty or
            // unreadable file adds 0.
            iProgressCount += getPicturesLength(File(sAuditDir, "specs-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "front-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "back-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "meas-fitting-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "packing-labeling-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "additional-images.txt"))
            iProgressCount += getPicturesLength(File(sAuditDir, "pack-lab-images.txt"))

            if (File(sAuditDir, "master-cartons.txt").exists()) {
                iProgressCount++
            }

            //region attachment files
            val dataFileAttachments: File = File(sAuditDir, "attachments.txt")
            // Each of the PDF, Word, Excel and File lists adds its length, and a missing key adds
            // nothing. For example, {PDF:[a], Excel:[b,c]} adds 3.
            if (dataFileAttachments.exists()) {
                try {
                    val stringBuilder: StringBuilder = StringBuilder()
                    val reader: BufferedReader = BufferedReader(FileReader(dataFileAttachments))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    reader.close()
                    // An empty attachments file is skipped so the JSON parse does not throw.
                    if (!stringBuilder.toString().equals("", true)) {
                        val jsonAtt: JSONObject = JSONObject(stringBuilder.toString())
                        if (jsonAtt.has("PDF")) {
                            val jsonPDF: JSONArray = JSONArray(jsonAtt.getString("PDF"))
                            iProgressCount += jsonPDF.length()
                        }
                        if (jsonAtt.has("Word")) {
                            val jsonWord: JSONArray = JSONArray(jsonAtt.getString("Word"))
                            iProgressCount += jsonWord.length()
                        }
                        if (jsonAtt.has("Excel")) {
                            val jsonExcel: JSONArray = JSONArray(jsonAtt.getString("Excel"))
                            iProgressCount += jsonExcel.length()
                        }
                        if (jsonAtt.has("File")) {
                            val jsonFile: JSONArray = JSONArray(jsonAtt.getString("File"))
                            iProgressCount += jsonFile.length()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("exception --A", e.toString())
                }
            }
            // A single try wraps every page, so the first failing page stops the loop. Pages read
            // before it stay counted.
            try {
                val attFiles = listOfFiles(context, sAuditCode, "attachments")
                for (page in attFiles!!) {
                    val fileData = readAuditFile(context, sAuditCode, page)
                    // Pages that read back as an empty string are skipped. Other pages must hold a
                    // "Files" list, or the loop ends in the catch.
                    if (fileData != "") {
                        val fileJSONData = JSONObject(fileData)
                        val filesJarray: JSONArray = JSONArray(fileJSONData.getString("Files"))
                        iProgressCount += filesJarray.length()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //endregion attachment end

            if (File(sAuditDir, "signatures.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "conformity-checklist.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "packing-labeling-checklist.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "min-meeting.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "accessories-details.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "overall-conclusion.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "product-safety.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "audit-result.txt").exists()) {
                iProgressCount++
            }

            if (File(sAuditDir, "reset.txt").exists()) {
                iProgressCount++
            }
            if (File(sAuditDir, "details.txt").exists()) {
                iProgressCount++
            }

            if (File(sAuditDir, "attendance.txt").exists()) {
                iProgressCount++
            }

            // This filter has no ".txt" suffix, so any file starting with "point-" counts,
            // whatever its extension. The same holds for the "comments-", "certification-" and
            // "map-" filters below.
            val aPointFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("point-")
            })
            iProgressCount += aPointFiles.size

            val aMAPFiles: Array<String>? = listOfFiles(context, sAuditCode, "pic-map-")
            iProgressCount += aMAPFiles!!.size

            val aPointPicFiles: Array<String>? = listOfFiles(context, sAuditCode, "pic-point-")
            iProgressCount += aPointPicFiles!!.size

            val aCertificationPicFiles: Array<String>? = listOfFiles(context, sAuditCode, "pic-certification-")
            iProgressCount += aCertificationPicFiles!!.size

            val aCommentsFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("comments-")
            })
            iProgressCount += aCommentsFiles.size

            val aCertificationFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("certification-")
            })
            iProgressCount += aCertificationFiles.size

            if (File(sAuditDir, "supply-chain.txt").exists()) {
                iProgressCount++
            }

            // "map-" is matched case-insensitively, but names starting with "pic-map-" begin with
            // "pic", so they are not counted a second time here.
            val aMapFiles: Array<String> = file.list(FilenameFilter { dir, sName ->
                sName.lowercase().startsWith("map-")
            })
            iProgressCount += aMapFiles.size
            iProgressCount += getPicturesLength(File(sAuditDir, "details-pics.txt"))

            // Audits whose code starts with C get one extra count on top of their files.
            if (sAuditCode.startsWith("C")) {
                iProgressCount++
            }
            Log.e("progressCount", sAuditCode + " : " + iProgressCount + " : ")
            return iProgressCount
        }

        /**
         * Returns the length of the "Pictures" list in a JSON file. It returns 0 when the file is
         * missing, empty, has no "Pictures" key, or cannot be read or parsed.
         */
        private fun getPicturesLength(file: File): Int {
            try {
                if (file.exists()) {
                    val stringBuilder: StringBuilder = StringBuilder()
                    val reader: BufferedReader = BufferedReader(FileReader(file))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    reader.close()
                    if (!stringBuilder.toString().equals("", true)) {
                        val jsonData: JSONObject = JSONObject(stringBuilder.toString())
                        if (jsonData.has("Pictures")) {
                            val jsonPictures: JSONArray = JSONArray(jsonData.getString("Pictures"))
                            return jsonPictures.length()
                        }
                    }
                    return 0
                }
            } catch (e: Exception) {
                // an unreadable or malformed file counts as no pictures
            }
            return 0
        }

        fun exportDataAsPerAPIs(context: Context, auditCode: String) {
        }

    }
}
