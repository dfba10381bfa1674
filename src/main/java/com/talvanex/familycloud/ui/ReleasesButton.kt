/*
 * Draws a text button labeled Releases. When tapped, it opens the releases page of the GitHub
 * repository named by repo through the supplied UriHandler.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

class ReleasesButton(
    private val uri: UriHandler,
    private val repo: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = { uri.openUri("https://github.com/$repo/releases") },
            content = { Text("Releases") }
        )
    }
}
