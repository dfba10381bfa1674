package com.talvanex.familycloud.core

import java.io.IOException

/** What went wrong during a backup and at which stage, with the HTTP status for API errors. */
data class BackupFailure(
    val stage: BackupStage,
    val problem: BackupProblem,
    val status: Int? = null
)

/** Classifies an error raised during the given backup stage. */
fun backupFailure(stage: BackupStage, error: Exception): BackupFailure {
    val problem = when {
        error is ApiException && error.status == 401 -> BackupProblem.SIGN_IN
        error is ApiException -> BackupProblem.SERVER
        error is SecurityException -> BackupProblem.PERMISSION
        // This stage check runs before the IOException check, so a failed read during ALBUMS or
        // PHONE_READ is reported as PHONE_READ, not CONNECTION.
        stage in setOf(BackupStage.ALBUMS, BackupStage.PHONE_READ) -> BackupProblem.PHONE_READ
        error is IOException -> BackupProblem.CONNECTION
        else -> BackupProblem.OTHER
    }
    /**
     * Status is filled only for API errors and is null otherwise.
     */
    return BackupFailure(stage, problem, (error as? ApiException)?.status)
}
