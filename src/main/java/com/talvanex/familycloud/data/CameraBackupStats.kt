/*
 * Carries three Long backup totals: verified, pending and received.
 */
package com.talvanex.familycloud.data

data class CameraBackupStats(
    val verified: Long,
    val pending: Long,
    val received: Long,
)
