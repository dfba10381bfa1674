/*
 * Suspends for duration milliseconds, then calls lockHiddenPhotos; if the coroutine is cancelled
 * during the wait, that call is skipped.
 */
package com.talvanex.familycloud.ui

import kotlinx.coroutines.delay

suspend fun AppViewModel.unlockAfterDelay(duration: Long) { delay(duration); lockHiddenPhotos() }
