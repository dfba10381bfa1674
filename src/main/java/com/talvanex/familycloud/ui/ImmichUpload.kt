/*
 * Makes sure a "Photos" folder exists under "home", queues the given photo URIs for upload into
 * it, and reports the result through the notice callback.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPhotos(vm: AppViewModel, uris: List<Uri>, notice: (String) -> Unit, context: Context) {
    try {
        offMain { vm.service.ensureFolder("home", "", "Photos") }
        vm.enqueueUploads(uris, "home", "Photos")
        notice(fc(context, "verified_bytes"))
    } catch (ce: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an error notice.
        throw ce
    } catch (error: Exception) {
        notice(error.message ?: fc(context, "network_error"))
    }
}
