/*
 * Draws the downloads header row, with the title at the start and a refresh text button at the
 * end, pushed apart by SpaceBetween and aligned to the top. Pressing refresh adds one to the
 * revision counter in the MutableIntState passed in, which is shared with any other holder.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class DownloadsTitleRow(
    private val revisionDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        var revision by revisionDelegate
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Top,
        ) {
            Text(fc("downloads"), style = FcType.title)
            TextButton(
                remember {
                    {
                        revision += 1
                    }
                }
            ) {
                RefreshLabel()
            }
        }
    }
}
