/*
 * Resumes the waiting coroutine when the webkit ValueCallback delivers any value, ignoring that
 * value and doing nothing once the continuation is no longer active.
 */
package com.talvanex.familycloud.ui

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

private class SignOutCallback(private val continuation: CancellableContinuation<Unit>) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean) {
        if (continuation.isActive) continuation.resume(Unit)
    }
}
