/*
 * Stores one backed-up camera original per row and maps it to and from the shared Transfer model,
 * so the upload queue works on Transfers and their progress is written back here.
 */
package com.talvanex.familycloud.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.talvanex.familycloud.core.Transfer
import com.talvanex.familycloud.core.TransferState

@Entity(tableName = "camera_originals")
data class CameraOriginal(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val account: Long,
    val uri: String,
    val generation: Long,
    val modified: Long,
    val name: String,
    val size: Long,
    val sha256: String,
    val state: String = "QUEUED",
    val location: String? = null,
    val confirmedBytes: Long = 0,
    val attempts: Int = 0,
    val verified: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    val datesSynced: Boolean = false,
) {
    /**
     * state must be a TransferState name, since valueOf throws on any other string. Every original
     * uploads to the home space under Camera Backup.
     */
    fun transfer() = Transfer(
        id = id,
        name = name,
        space = "home",
        destPath = "Camera Backup",
        size = size,
        state = TransferState.valueOf(state),
        tusLocation = location,
        bytesConfirmed = confirmedBytes,
        attempts = attempts,
    )

    /**
     * Only the queue fields change. id, hash, verified and datesSynced carry over, so saving the
     * copy overwrites the same row.
     */
    fun update(transfer: Transfer) = copy(
        state = transfer.state.name,
        location = transfer.tusLocation,
        confirmedBytes = transfer.bytesConfirmed,
        attempts = transfer.attempts,
    )
}
