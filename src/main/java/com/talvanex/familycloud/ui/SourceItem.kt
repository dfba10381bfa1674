/*
 * Shows one source card with its name, its protocol and whether it is enabled, plus a button that
 * tests the source in a coroutine. Busy and message state are remembered for each item. They
 * disable the button, choose its label and show any failure text.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

@Composable
internal fun LazyItemScope.SourceItem(
    items: List<JsonElement>,
    index: Int,
    scope: CoroutineScope,
    vm: AppViewModel,
) {
    val source = items[index]
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    Panel {
        Text(source.str("name"), style = FcType.item)
        Text(
            source.str("protocol") + " · " +
                fc(if (source.flag("enabled")) "sources_working" else "sources_disabled"),
            style = FcType.meta,
            color = P.textSecondary,
        )
        if (message.isNotBlank()) Text(message, style = FcType.body)
        OutlinedButton(
            enabled = !busy,
            onClick = remember(scope, vm, source) {
                {
                    busy = true
                    scope.launch {
                        // Success clears the message. A failure shows its message, or a blank one
                        // when it has none, and a blank message hides the text.
                        message = runCatching {
                            vm.testSource(source.str("id"))
                        }.fold({ "" }, { it.message.orEmpty() })
                        // Runs after either outcome, so the button is enabled again once the test
                        // ends.
                        busy = false
                    }
                }
            },
            modifier = Modifier.testTag("sources:test:${source.str("id")}"),
        ) { SourceTestLabel(busy) }
    }
}
