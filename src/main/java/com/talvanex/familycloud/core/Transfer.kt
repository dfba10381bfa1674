package com.talvanex.familycloud.core

/**
 * One upload. `tusLocation` and `bytesConfirmed` form the checkpoint from
 * which an interrupted upload resumes.
 */
data class Transfer(
    val id: Long,
    val name: String,
    val space: String,
    val destPath: String,
    val size: Long,
    val state: TransferState = TransferState.QUEUED,
    val tusLocation: String? = null,
    val bytesConfirmed: Long = 0,
    val attempts: Int = 0,
    val errorCopy: String? = null,
)
