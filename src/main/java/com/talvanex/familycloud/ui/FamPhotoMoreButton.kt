/*
 * Draws a text button that, on tap, passes the gallery URL, coroutine scope, view model, workspace
 * key and every state holder it receives on to more. The arguments follow more's parameter order
 * rather than this function's, so a signature change there must be matched here.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

@Composable
fun FamPhotoMoreButton(
    newer: MutableState<String?>,
    galleryUrl: String,
    currentKey: State<String>,
    scope: CoroutineScope,
    vm: AppViewModel,
    newerError: MutableState<Boolean>,
    workspaceKey: String,
    loading: MutableState<Boolean>,
    next: MutableState<String>,
    all: MutableState<List<JsonElement>>,
    error: MutableState<String?>,
) {
    // A tap runs more, which receives the shared state holders it may update.
    TextButton(
        onClick = {
            more(
                galleryUrl, scope, loading, newer, next, currentKey, vm,
                workspaceKey, all, newerError, error,
            )
        },
    ) {
        // The button's label is the error text, so error.value must be non-null whenever this
        // button is composed, or the !! in FamPhotoErrorText throws.
        FamPhotoErrorText(error)
    }
}
