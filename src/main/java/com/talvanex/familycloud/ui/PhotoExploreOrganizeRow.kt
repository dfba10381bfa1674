/*
 * Full-width lazy-list header row with the people text on the left and an organize button on the
 * right, both vertically centered.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class PhotoExploreOrganizeRow(
    private val organizing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // SpaceBetween pushes the text and the button to opposite ends of the full-width row.
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            Text(
                fc("photos_people"),
                style = FcType.item,
            )
            // A click only sets organizing to true; this row never resets it, so it must be
            // cleared elsewhere.
            TextButton(
                { organizing.value = true },
                Modifier.testTag("photos:organize-people"),
            ) { Text(fc("photos_organize")) }
        }
    }
}
