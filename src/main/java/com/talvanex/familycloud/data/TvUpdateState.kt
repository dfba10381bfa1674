package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.AppRelease

/**
 * What the TV's updater shows: phase is one of idle, checking, current, available, downloading,
 * verifying, cancelling, ready, permission, installing, confirm or error. error is an fc key, and
 * retry says what the primary action does after an error ("check" or "download"). done and total
 * are the download's bytes; total is -1 while the length is unknown.
 */
data class TvUpdateState(
    val phase: String = "idle",
    val release: AppRelease? = null,
    val error: String? = null,
    val retry: String? = null,
    val done: Long = 0L,
    val total: Long = -1L,
)
