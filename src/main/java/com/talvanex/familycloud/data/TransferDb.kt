/*
 * Declares the Room database that holds only TransferRow at schema version 1 and hands out one
 * shared instance per process; callers reach TransferDao through transfers().
 */
package com.talvanex.familycloud.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TransferRow::class], version = 1, exportSchema = false)
abstract class TransferDb : RoomDatabase() {
    abstract fun transfers(): TransferDao

    companion object {
        @Volatile private var instance: TransferDb? = null

        // Application-wide singleton, built once under double-checked locking.
        fun get(context: Context): TransferDb = instance ?: synchronized(this) {
            // The application context keeps the singleton from holding onto an Activity.
            instance ?: Room.databaseBuilder(
                context.applicationContext, TransferDb::class.java, "transfers.db"
            ).build().also { instance = it }
        }
    }
}
