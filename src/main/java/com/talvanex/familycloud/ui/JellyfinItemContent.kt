/*
 * Renders one list row per JSON entry in items: a title, a status line picked from the entry's
 * flags, and a button that launches toggleJellyfinAccess on scope. All rows built by one instance
 * share busy, so their buttons stay disabled while any toggle runs; revision is passed through to
 * that call.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

internal class JellyfinItemContent(
    private val items: List<JsonElement>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val revision: MutableIntState,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val panel = items[index]
        Panel {
            Text(str(panel, "displayName"), style = FcType.title)
            Text(
                fc(
                    when {
                        // The first matching flag wins, so an entry with accountDisabled shows
                        // account_disabled even when enabled is also set.
                        flag(panel, "accountDisabled") -> "account_disabled"
                        flag(panel, "enabled") -> "jellyfin_on"
                        flag(panel, "linked") -> "jellyfin_off"
                        else -> "jellyfin_unlinked"
                    },
                ),
                style = FcType.body,
            )
            OutlinedButton(
                onClick = {
                    // Block further toggles until the request finishes
                    busy.value = true
                    scope.launch { toggleJellyfinAccess(notice, context, vm, panel, revision, busy) }
                },
                enabled = !busy.value && !flag(panel, "accountDisabled"),
            ) {
                // The label follows enabled alone, so linked-but-off and unlinked entries both
                // offer jellyfin_enable.
                Text(fc(if (flag(panel, "enabled")) "jellyfin_pause" else "jellyfin_enable"))
            }
        }
    }
}
