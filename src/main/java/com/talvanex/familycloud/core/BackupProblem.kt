/*
 * Kinds of backup problem that backupFailure picks from a thrown error.
 */
package com.talvanex.familycloud.core

enum class BackupProblem {
    SIGN_IN,
    PERMISSION,
    /**
     * Given to errors in the ALBUMS or PHONE_READ stage that are neither API nor permission
     * errors.
     */
    PHONE_READ,
    CONNECTION,
    SERVER,
    OTHER
}
