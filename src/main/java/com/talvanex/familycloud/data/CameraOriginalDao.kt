package com.talvanex.familycloud.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * CRUD and read queries for [CameraOriginal].
 */
@Dao
interface CameraOriginalDao {

    /**
     * Returns the new row id; an id of 0 lets the database assign one instead of storing 0.
     */
    @Insert
    suspend fun insert(row: CameraOriginal): Long

    /**
     * Finds the row by id alone and overwrites every column; if no row has that id, nothing
     * changes and no error is raised.
     */
    @Update
    suspend fun update(row: CameraOriginal)

    /** Live backup counts for an account: verified rows, pending rows, and bytes confirmed
     *  so far for the pending ones. */
    @Query("SELECT COUNT(CASE WHEN verified=1 THEN 1 END) AS verified, COUNT(CASE WHEN verified=0 THEN 1 END) AS pending, COALESCE(SUM(CASE WHEN verified=0 THEN confirmedBytes ELSE 0 END),0) AS received FROM camera_originals WHERE account=:account")
    fun stats(account: Long): Flow<CameraBackupStats>

    @Query(
        "SELECT * FROM camera_originals " +
            "WHERE account=:account AND uri=:uri AND generation=:generation " +
            "AND modified=:modified AND size=:size LIMIT 1",
    )
    /**
     * All five values must match exactly, so a changed generation, timestamp or size finds no row
     * and yields null.
     */
    suspend fun find(
        account: Long,
        uri: String,
        generation: Long,
        modified: Long,
        size: Long,
    ): CameraOriginal?

    /** Verified rows whose dates are not synced yet, ordered by id. */
    @Query(
        "SELECT * FROM camera_originals WHERE account=:account " +
            "AND verified=1 AND datesSynced=0 ORDER BY id",
    )
    suspend fun pendingDates(account: Long): List<CameraOriginal>

    /** Resets the attempt counter of the account's unverified rows. */
    @Query("UPDATE camera_originals SET attempts=0 WHERE account=:account AND verified=0")
    suspend fun retry(account: Long)

    /** Deletes every row of every account; only database rows are touched. */
    @Query("DELETE FROM camera_originals")
    suspend fun wipe()
}
