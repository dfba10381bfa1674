/*
 * Draws the admin overview header, a full-width row with a title and a refresh button. The button
 * only adds one to the caller's revision state, so reloading happens wherever that state is read:
 * Compose recomposes readers of a changed MutableIntState.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AdminOverviewHeader(revision: MutableIntState) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The weight of 1f lets the title take all leftover width, which pushes the button to the
        // row's end.
        Text(fc("admin_overview"), Modifier.weight(1f), style = FcType.title)
        TextButton(onClick = { revision.intValue += 1 }) { Icon(FcIcons.reload, null); Spacer(Modifier.width(6.dp)); Text(fc("refresh")) }
    }
}
