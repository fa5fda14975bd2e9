/*
 * Runs as a background WorkManager job that zips the files of one audit directory. It reads the
 * directory path from "AUDIT_DIR" and a message from "PARAM", collects the files with getFilesList
 * and hands them to writeZipFile. The output data always carries "STATUS" ("OK" or "ERROR") and
 * "MESSAGE", and on success the caller's own message is passed back.
 */
package com.melnetro.qbeta

import android.content.Context

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.melnetro.qbeta.Common.Companion.getFilesList
import com.melnetro.qbeta.Common.Companion.writeZipFile

import java.io.File

class ExportZipFileWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams){
    override fun doWork(): Result {
        val message : String? = inputData.getString("PARAM")
        val path = inputData.getString("AUDIT_DIR") ?: ""

        val directory = File(path)

        if(directory.exists()) {
            val fileList = ArrayList<File>()
            // getFilesList fills fileList in place from the directory.
            getFilesList(directory, fileList)
            // A false return from writeZipFile gives Result.failure rather than Result.retry, so
            // WorkManager does not rerun the job by itself.
            return if(writeZipFile(applicationContext, directory, fileList)){
                val outputData = Data.Builder().putString("STATUS", "OK").putString("MESSAGE", message).build()
                Result.success(outputData)
            }else{
                val outputData = Data.Builder().putString("STATUS", "ERROR").putString("MESSAGE", "An ERROR occurred, please re-try!").build()
                Result.failure(outputData)
            }
        }else{
            val outputData = Data.Builder().putString("STATUS", "ERROR").putString("MESSAGE", "Directory does not exist or is invalid.").build()
            return Result.failure(outputData)
        }
    }
}
