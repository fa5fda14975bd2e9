/*
 * Wraps SQLiteOpenHelper with a fixed name and version; both hooks are empty, so opening it yields
 * an empty database.
 */
package com.melnetro.qbeta

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the app's local SQLite database. It defines no tables, because nothing in the app
 * stores rows in it.
 */
class DbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        const val DATABASE_NAME = "qbeta.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
         */
        const val DATABASE_VERSION = 1
    }
}
