/*
 * Draws one service's row in the server panel: its name, the installed and latest versions read
 * from the service JSON, and a row of buttons. Update and restart do not act directly; each calls
 * serverControlReview with the shared action, target, requestId and error state, plus its action
 * word and the service name. The enabled flag gates only those two buttons. The release-notes
 * button appears only when releaseRepos has an entry for the name.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonElement

internal class ServerPanelContent(
    private val name: String,
    private val service: JsonElement,
    private val context: Context,
    private val action: MutableState<String>,
    private val target: MutableState<String>,
    private val requestId: MutableState<String>,
    private val enabled: Boolean,
    private val error: MutableState<String?>,
    private val uri: UriHandler,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(fc(targetKey(name)), style = FcType.item)
        Text(
            fc("control_version") + ": " +
                service.str("installed").ifBlank { fc(context, "security_unchecked") },
            style = FcType.body,
        )
        Text(
            service.str("latest").takeIf(String::isNotBlank)
                ?.let { fc("control_latest") + ": " + it }
                ?: fc("control_unknown"),
            color = p.textSecondary,
            style = FcType.meta,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(
                onClick = remember(action, target, requestId, name) {
                    {
                        serverControlReview(
                            action,
                            target,
                            requestId,
                            error,
                            "update",
                            name,
                        )
                    }
                },
                modifier = Modifier.testTag("control:update:$name"),
                enabled = enabled,
            ) { Text(fc("control_update")) }
            OutlinedButton(
                onClick = remember(action, target, requestId, name) {
                    {
                        serverControlReview(
                            action,
                            target,
                            requestId,
                            error,
                            "restart",
                            name,
                        )
                    }
                },
                modifier = Modifier.testTag("control:restart:$name"),
                enabled = enabled,
            ) { Text(fc("service_restart")) }
            // Release notes link only for services with a known repository
            val repo = releaseRepos[name]
            if (repo != null) {
                TextButton(
                    onClick = remember(uri, repo) {
                        { uri.openUri("https://github.com/$repo/releases") }
                    },
                ) { Text(fc("service_releases")) }
            }
        }
    }
}
