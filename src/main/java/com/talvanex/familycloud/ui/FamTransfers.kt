package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.data.TransferRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The upload queue, newest first: progress, errors, retry of failed rows, and stopping the drain. */
@Composable
internal fun FamTransfers(vm: AppViewModel) {
    val rows = vm.transfers.collectAsState(emptyList()).value
    val scope = rememberCoroutineScope()
    BackHandler { vm.toggleActivity(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 10.dp)) {
            TextButton({ vm.toggleActivity(false) }, Modifier.testTag("transfers:close")) { Text(fc("back")) }
            // Cancelling stops the running drain; queued rows wait for the next kick or retry.
            TextButton({ scope.launch(Dispatchers.IO) { vm.cancelTransferDrain() } }, Modifier.testTag("transfers:cancel")) { Text(fc("cancel")) }
        }
        PageHeading(fc("activity"))
        if (rows.isEmpty()) Text(fc("empty"), Modifier.padding(22.dp), color = P.textSecondary, style = FcType.body)
        val content = remember(rows) { FamTransfersItemContent(rows, vm) }
        LazyColumn(
            Modifier.fillMaxSize().testTag("transfers:list"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(
                rows.size,
                FamTransfersItemKey({ (it as TransferRow).id }, rows),
                FamTransfersItemContentType(FamTransfersItemDefaultKey, rows),
            ) { content.invoke(this, it) }
        }
    }
}
