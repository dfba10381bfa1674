/*
 * Fetches the admin status as JSON from the server and shows it as a padded, scrolling list. A
 * remembered reload counter goes both to remote and to famAdminOverviewItems, which builds the
 * rows.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// AdminDestination, the tappable admin row, stands in FamServerHub.kt.
@Composable
fun FamAdminOverview(vm: AppViewModel, open: (String) -> Unit) {
    val context = LocalContext.current
    // Starts at 0 and keeps its value across recompositions.
    val reload = remember { mutableIntStateOf(0) }
    val status = remote(
        reload.intValue,
    ) { vm.service.requestJson("GET", "/api/admin/status") }
    // Bottom padding is 16dp plus the bottom chrome inset, so a 48dp inset gives 64dp and the last
    // row clears the bottom bar.
    val bottom = LocalBottomChromeInset.current; val pad = PaddingValues(16.dp, 16.dp, 16.dp, 16.dp + bottom); val sp = Arrangement.spacedBy(14.dp)
    LazyColumn(contentPadding = pad, verticalArrangement = sp) {
        // Passing this hands the helper the list scope, so it can add rows to this column.
        famAdminOverviewItems(status, reload, vm, open, context, this)
    }
}
