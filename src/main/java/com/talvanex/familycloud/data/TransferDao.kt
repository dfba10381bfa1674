/*
 * Room queries treat the transfer table as a queue: the lowest-id 'queued' row runs next, requeue
 * resets a row, and finished rows are pruned by age.
 */
package com.talvanex.familycloud.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** The persisted queue of transfers. */
@Dao
interface TransferDao {
    @Insert
    suspend fun insert(row: TransferRow): Long

    /**
     * REPLACE means a row whose id already exists is overwritten whole, and an unseen id is
     * inserted as a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(row: TransferRow)

    @Query("SELECT * FROM transfer WHERE state = 'queued' ORDER BY id LIMIT 1")
    suspend fun nextRunnable(): TransferRow?

    @Query("SELECT * FROM transfer ORDER BY id DESC")
    fun observeAll(): Flow<List<TransferRow>>

    /**
     * Only 'queued' and 'working' rows count, so 'done' and 'failed' rows never add to this total.
     */
    @Query("SELECT COUNT(*) FROM transfer WHERE state IN ('queued','working')")
    fun observeActiveCount(): Flow<Int>

    @Query("UPDATE transfer SET state = 'queued', lastError = NULL WHERE id = :id")
    suspend fun requeue(id: Long)

    /** Drops finished rows last updated before [olderThan]. */
    @Query("DELETE FROM transfer WHERE state IN ('done','failed') AND updatedAt < :olderThan")
    suspend fun pruneFinished(olderThan: Long)

    @Query("DELETE FROM transfer")
    suspend fun wipe()
}
