/*
 * Provides one process-wide Room database of backed-up camera originals, built lazily on the first
 * get call and upgraded from version 1 to 2 by adding one column. Callers reach its rows through
 * originals().
 */
package com.talvanex.familycloud.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * A dedicated Room database holding one record per camera original that is backed up.
 */
@Database(entities = [CameraOriginal::class], version = 2, exportSchema = true)
abstract class CameraBackupDb : RoomDatabase() {
    abstract fun originals(): CameraOriginalDao

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees an instance published by another
         * thread.
         */
        @Volatile private var instance: CameraBackupDb? = null

        /**
         * Double-checked locking: the fast path returns the cached instance, and the second check
         * inside the lock makes concurrent first calls build only one database. The application
         * context is used so the singleton keeps no shorter-lived context.
         */
        fun get(context: Context): CameraBackupDb =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CameraBackupDb::class.java,
                    "camera-backup.db",
                ).addMigrations(
                    /** Adds the datesSynced flag; existing rows start with it unset. */
                    object : Migration(1, 2) {
                        // DEFAULT 0 is needed because SQLite refuses to add a NOT NULL column
                        // without a default, and it matches the entity's declared default so
                        // Room's schema check passes.
                        override fun migrate(db: SupportSQLiteDatabase) {
                            db.execSQL(
                                "ALTER TABLE camera_originals ADD COLUMN datesSynced INTEGER NOT NULL DEFAULT 0",
                            )
                        }
                    },
                ).build().also { instance = it }
            }
    }
}
