/*
 * Checks sign-in by calling me() off the main thread and passing the result to
 * CloudFiles.signedIn.
 */
package com.talvanex.familycloud

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.files.CloudFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkSignIn(
    activity: ShareFilesActivity,
    signedIn: MutableState<Boolean>,
    authDone: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            val api = CloudFiles.api(activity)
            val me = api.me()
            CloudFiles.signedIn(activity, api, me)
        }
        // This is reached only if none of the three calls threw.
        signedIn.value = true
    } catch (_: Exception) {}
    // Set whether the check passed or failed, so it marks the check as finished. A failure leaves
    // signedIn unchanged.
    authDone.value = true
}
