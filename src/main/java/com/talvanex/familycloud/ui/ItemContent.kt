/*
 * Renders the panel shown once a media add request has returned, using flags read from the result
 * JSON. Admins see which outcome the result reports and a button that sets progress to true. Other
 * users get a button that sets recovering to true instead. Every user gets a button that resets
 * resultJson to null.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

private class ItemContent(
    private val admin: Boolean,
    private val result: JsonElement,
    private val progress: MutableState<Boolean>,
    private val recovering: MutableState<Boolean>,
    private val resultJson: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Panel {
            Text(fc(if (admin) "add_sent" else "add_request_sent"), style = FcType.item)
            if (admin) {
                Text(
                    when {
                        // alreadySubmitted is checked before searchRequested, so a result with
                        // both flags reads as tracked. A result with neither flag falls back to
                        // the monitor-only text.
                        flag(result, "alreadySubmitted") -> fc("add_tracked")
                        flag(result, "searchRequested") -> fc("add_search_requested")
                        else -> fc("add_monitor_only")
                    },
                )
            }
            // Each click lambda is remembered with its state holder as the key, so the same lambda
            // is reused across recompositions and only writes that state.
            if (admin) Button(remember(progress) { { progress.value = true } }) {
                ComposableSingletonsFamAddMediaKt.lambda_1101074235()
            }
            if (!admin) TextButton(remember(recovering) { { recovering.value = true } }) {
                ComposableSingletonsFamAddMediaKt.lambda_765576457()
            }
            TextButton(remember(resultJson) { { resultJson.value = null } }) {
                ComposableSingletonsFamAddMediaKt.lambda_278479817()
            }
        }
    }
}
