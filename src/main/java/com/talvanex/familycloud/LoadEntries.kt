/*
 * Fetches the listing for the current space and path on the IO dispatcher and keeps only
 * directories, with loading state shown around the fetch.
 */
package com.talvanex.familycloud

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.CloudFiles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun browseEntries(
    activity: ShareFilesActivity,
    signedIn: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    space: MutableState<String>,
    path: MutableState<String>,
    entries: MutableState<List<FileEntry>>,
) {
    // When signed out, nothing changes: loading, error and entries keep their values.
    if (!signedIn.value) return
    loading.value = true; error.value = null
    // Any failure other than cancellation becomes the error text and leaves the old entries in
    // place. Cancellation is rethrown so the coroutine still stops.
    try { entries.value = withContext(Dispatchers.IO) { CloudFiles.api(activity).list(space.value, path.value).entries.filter { it.isDir } } } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message }
    loading.value = false
}
