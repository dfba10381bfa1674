package com.talvanex.familycloud.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** Share button in the photo-viewer overlay: launches the share action for the shown photo. */
@Composable
internal fun FamPhotoViewerShareButton(
    scope: CoroutineScope,
    vm: AppViewModel,
    item: JsonElement,
    notice: (String) -> Unit,
    context: Context,
    shareState: MutableState<Boolean>,
) {
    // The click only launches the coroutine on scope, so sharePhoto runs outside the click handler
    // and receives the shown item, notice callback and shareState.
    TextButton(onClick = {
        scope.launch { sharePhoto(notice, context, vm, item, shareState) }
    }) { Text("Share") }
}

/**
 * Shares the photo's original: it is fetched into cache/exports (the folder the exports provider
 * serves) and handed to the share sheet. [shareState] holds while it runs, so a second tap waits.
 */
internal suspend fun sharePhoto(notice: (String) -> Unit, context: Context, vm: AppViewModel, item: JsonElement, shareState: MutableState<Boolean>) {
    if (shareState.value) return
    shareState.value = true
    try {
        val copy = offMain {
            File(context.cacheDir, "exports/${exportFileName(str(item, "name").ifBlank { str(item, "id") })}").also { file ->
                file.parentFile?.mkdirs()
                vm.httpClient.newCall(Request.Builder().url(mediaUrl(vm.service, photoMediaPath(item, "original"))).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException(fc(context, "file_unavailable"))
                    file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                }
            }
        }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".exports", copy)
        val intent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = ClipData.newRawUri(copy.name, uri)
        context.startActivity(Intent.createChooser(intent, fc(context, "file_share")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        notice(e.message ?: fc(context, "network_error"))
    } finally {
        shareState.value = false
    }
}

/** Keeps a photo name to a single entry inside the exports folder. */
private fun exportFileName(raw: String): String =
    raw.replace('/', '_').replace('\\', '_').let { if (it == "." || it == "..") it.replace('.', '_') else it }
