/*
 * Shows an approve button while searchError is null; a tap submits the pending confirmation on the
 * IO dispatcher and reports the outcome through notice.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

@Composable
private fun SearchButtonContent(
    scope: CoroutineScope,
    vm: AppViewModel,
    kind: MutableState<String>,
    notice: (String) -> Unit,
    context: Context,
    searchError: MutableState<String?>,
    submitting: MutableState<Boolean>,
    confirm: MutableState<JsonElement?>,
    revision: MutableIntState,
) {
    // After a failure the button stays hidden until searchError is null again.
    if (searchError.value == null) {
        // Disabled while submitting, so repeat taps are ignored; confirm must be non-null when
        // tapped.
        TextButton(
            onClick = {
                submitting.value = true
                val prepared = confirm.value!!
                scope.launch {
                    try {
                        val result = withContext(Dispatchers.IO) { searchResult(vm, prepared, kind) }
                        // The result's alreadyRunning flag picks which message is shown.
                        notice(fc(context, if (flag(result, "alreadyRunning")) "search_existing" else "search_accepted"))
                        confirm.value = null
                        revision.intValue++
                    } catch (e: Exception) {
                        // A missing exception message falls back to network_error text, then
                        // search_check_first text is appended.
                        searchError.value = (e.message ?: fc(context, "network_error")) + " " + fc(context, "search_check_first")
                    } finally {
                        // Runs on success or failure, re-enabling the button.
                        submitting.value = false
                    }
                }
            },
            enabled = !submitting.value
        ) { Text(fc(LocalContext.current, "approve_search")) }
    }
}
