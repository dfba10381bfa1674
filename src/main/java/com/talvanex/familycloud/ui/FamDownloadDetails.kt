/*
 * Renders one download record held as JSON: its title, state, a type label, a progress bar when a
 * size is known, any messages, and buttons shown only to admins. Each button launches on scope and
 * runs its request off the main thread. On success it increments revision; on failure it passes
 * the exception message to notice.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun ColumnScope.FamDownloadDetails(r: JsonElement, admin: Boolean, scope: CoroutineScope, vm: AppViewModel, notice: (String) -> Unit, revision: MutableIntState) {
            Text(str(r, "title"), style = FcType.item)
            Text(str(r, "state"), style = FcType.body)
            // The first matching test wins: scope discography beats kind music, which beats format
            // ebook, and anything else is labelled audiobook. So kind music with scope album gives
            // the music label.
            Text(
                fc(if (str(r, "scope") == "discography") "download_discography_label" else if (str(r, "kind") == "music") "music" else if (str(r, "format") == "ebook") "download_ebook_label" else "download_audiobook_label"),
                color = P.muted,
                style = FcType.meta,
            )
            // No bar is drawn when totalBytes is zero or negative.
            if (num(r, "totalBytes") > 0.0) {
                // The progress lambda itself is remembered, so it is read on each draw.
                val p = remember(r) { { FamDownloadProgress(r) } }
                LinearProgressIndicator(progress = p, modifier = Modifier.fillMaxWidth())
            }
            // Each entry must be a JSON primitive, because jsonPrimitive throws for objects or
            // arrays.
            for (message in rows(r, "messages")) Text(
                message.jsonPrimitive.content,
                color = P.danger
            )
            if (admin && num(r, "submissionPending") > 0.0) TextButton({
                scope.launch {
                    try {
                        withContext(
                            Dispatchers.IO
                        ) { requestAudioSearch(vm, r) }
                        // Reached only if the search request returned without throwing.
                        revision.value++
                    } catch (e: Exception) {
                        // An exception with no message yields an empty notice.
                        notice(e.message ?: "")
                    }
                }
            }) { Text(fc("submit_to_prowlarr")) }
            // Shown only to admins, for music rows that have an acquiredId and are not yet in the
            // Imported state.
            if (admin && str(r, "kind") == "music" && str(
                    r,
                    "acquiredId"
                ).isNotBlank() && str(r, "state") != "Imported"
            ) TextButton({
                scope.launch {
                    try {
                        offMain {
                            vm.service.requestJson(
                                "POST",
                                "/api/admin/media/audio-requests/${str(r, "audioId")}/search",
                                jb()
                            )
                        }
                        notice(fc(vm.getApplication(), "download_search_submitted"))
                        revision.value++
                    } catch (e: Exception) {
                        notice(e.message ?: "")
                    }
                }
            }) { Text(fc("request_music_search")) }
        }
