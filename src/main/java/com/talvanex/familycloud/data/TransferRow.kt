/*
 * Converts transfers between the pure Transfer model and the Room row kept in the "transfers"
 * table. The row has two extra columns, sourceUri and createdAt, that the model lacks. They are
 * dropped on the way out and must be handed back on the way in.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.Transfer
import com.talvanex.familycloud.core.TransferState
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A transfer as stored in the database. Enum columns are kept as strings; conversion
 *  to/from the pure [Transfer] model happens at the edges. */
@Entity(tableName = "transfers")
data class TransferRow(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val space: String,
    val destPath: String,
    val size: Long,
    /** Stringified content Uri of the source file. */
    val sourceUri: String,
    val state: String = "QUEUED",
    val tusLocation: String? = null,
    val bytesConfirmed: Long = 0,
    val attempts: Int = 0,
    val errorCopy: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * State is restored with TransferState.valueOf, which throws IllegalArgumentException if the
     * stored string names no constant. sourceUri and createdAt are not carried over.
     */
    fun toTransfer() = Transfer(
        id = id,
        name = name,
        space = space,
        destPath = destPath,
        size = size,
        state = TransferState.valueOf(state),
        tusLocation = tusLocation,
        bytesConfirmed = bytesConfirmed,
        attempts = attempts,
        errorCopy = errorCopy,
    )

    companion object {
        // Stores state as its enum name. Passing the row's original sourceUri and createdAt, as
        // TransferWorker does on every update, keeps those columns unchanged across round trips.
        fun from(t: Transfer, sourceUri: String, createdAt: Long) = TransferRow(
            id = t.id,
            name = t.name,
            space = t.space,
            destPath = t.destPath,
            size = t.size,
            sourceUri = sourceUri,
            state = t.state.name,
            tusLocation = t.tusLocation,
            bytesConfirmed = t.bytesConfirmed,
            attempts = t.attempts,
            errorCopy = t.errorCopy,
            createdAt = createdAt,
        )
    }
}
