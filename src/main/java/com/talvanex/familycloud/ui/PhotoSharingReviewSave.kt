/*
 * Sends the sharing request, then on success shows a notice and calls done; on failure the message
 * goes into error instead.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun savePhotoSharingReview(
    notice: (String) -> Unit,
    context: Context,
    existingShare: String?,
    done: () -> Unit,
    vm: AppViewModel,
    recipients: MutableState<List<Long>>,
    editors: MutableState<List<Long>>,
    sourceAlbum: String?,
    assetIds: List<String>,
    name: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        offMain {
            photoSharingReviewRequest(existingShare, vm, recipients, editors, sourceAlbum, assetIds, name)
        }
        // A null existingShare means a new share, announced as a queued copy; otherwise the saved
        // text is shown.
        notice(context.fc(if (existingShare == null) "photos_copy_queued" else "photos_sharing_saved"))
        done()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: context.fc("network_error")
    } finally {
        // Runs on success, failure and cancellation alike, so busy never stays set.
        busy.value = false
    }
}
