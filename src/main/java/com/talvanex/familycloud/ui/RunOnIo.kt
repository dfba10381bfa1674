/*
 * Hands the suspending block to offMain and returns once it completes.
 */
package com.talvanex.familycloud.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runOnIo(block: suspend () -> Unit) {
    offMain { block() }
}
