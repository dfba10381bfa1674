/*
 * Shows the detail page for the media item held in detail, a pair passed to FamMediaDetail as its
 * two parts. A Back button clears detail. FamMediaDetail's watch and notice callbacks go to
 * FamAppHandlers with this screen's scope, context, fullPlayer and snackbar.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import com.talvanex.familycloud.ui.FamAppHandlers.notice
import com.talvanex.familycloud.ui.FamAppHandlers.watch

/** Detail page of an opened media item, with a button that closes it. */
@Composable
internal fun FamAppContent(
    vm: AppViewModel,
    scope: CoroutineScope,
    context: Context,
    detail: MutableState<Pair<String, JsonElement>?>,
    fullPlayer: MutableState<Boolean>,
    snack: SnackbarHostState,
) {
    Column(Modifier.fillMaxSize()) {
        // Closing means setting detail to null. If this composable is still called after that, the
        // !! reads below throw NullPointerException.
        TextButton(onClick = { detail.value = null }) { Text("Back") }
        // Both !! reads assume detail is non-null on every composition.
        FamMediaDetail(
            vm, detail.value!!.first, detail.value!!.second,
            { watch(scope, vm, context, fullPlayer, snack, it) },
            { notice(scope, snack, it) },
        )
    }
}
