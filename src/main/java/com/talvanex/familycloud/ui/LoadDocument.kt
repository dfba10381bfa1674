/*
 * Fetches a file's bytes over the view model's HTTP client for preview. A PDF is streamed into a
 * temporary cache file and published through fileDelegate. Small text formats are read into memory
 * and published as a UTF-8 string. Any other extension only sets an error message.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Request

suspend fun loadDocument(view: FileView, context: Context, ext: String, vm: AppViewModel, path: String, fileDelegate: MutableState<File?>, textDelegate: MutableState<String>, errorDelegate: MutableState<String>) {
    // The declared entry size is rejected above 100 MiB (104,857,600 bytes) before any request is
    // made.
    if (view.entry.size > 100 * 1024 * 1024) throw IOException(context.fc("doc_large"))
    if (ext == "pdf") {
        val output = File.createTempFile("famapp-document-", ".pdf", context.cacheDir)
        try {
            vm.httpClient.newCall(Request.Builder().url(mediaUrl(vm.service, path)).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException(context.fc("network_error"))
                // The copy keeps a running total and stops past 100 MiB, because the bytes
                // actually received may exceed the declared size.
                response.body!!.byteStream().use { input -> FileOutputStream(output).use { out -> val buffer = ByteArray(65536); var total = 0L; while (true) { val count = input.read(buffer); if (count < 0) break; total += count; if (total > 100 * 1024 * 1024) throw IOException(context.fc("doc_large")); out.write(buffer, 0, count) } } }
            }
            // This is set only after a complete copy. The catch removes the partial temp file on
            // any failure and rethrows.
            fileDelegate.value = output
        } catch (error: Exception) { output.delete(); throw error }
    } else if (ext in listOf("txt", "md", "csv", "json", "log")) {
        vm.httpClient.newCall(Request.Builder().url(mediaUrl(vm.service, path)).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException(context.fc("network_error"))
            // Reading continues while at most 1 MiB is buffered. An exactly 1,048,576-byte body
            // reaches end of stream and passes, while a larger one overshoots by up to one
            // 8,192-byte chunk and is rejected below.
            val bytes = response.body!!.byteStream().use { input -> val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); while (output.size() <= 1024 * 1024) { val count = input.read(buffer); if (count < 0) break; output.write(buffer, 0, count) }; output.toByteArray() }
            if (bytes.size > 1024 * 1024) throw IOException(context.fc("doc_large"))
            textDelegate.value = bytes.toString(Charsets.UTF_8)
        }
    } else errorDelegate.value = context.fc("file_preview_unavailable")
}
