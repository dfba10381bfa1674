package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** Share button in the photo-viewer overlay: launches the share action for the shown photo. */
@Composable
private fun FamPhotoViewerShareButton(
    scope: CoroutineScope,
    vm: AppViewModel,
    item: JsonElement,
    notice: (String) -> Unit,
    context: Context,
    shareState: MutableState<Boolean>,
) {
    // The click only launches the coroutine on scope, so sharePhoto runs outside the click handler
    // and receives the shown item, notice callback and shareState.
    TextButton(onClick = {
        scope.launch { sharePhoto(notice, context, vm, item, shareState) }
    }) { Text("Share") }
}
