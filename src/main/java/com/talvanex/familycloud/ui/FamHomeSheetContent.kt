/*
 * Holds the wiring the add bottom sheet needs and renders AddSheet inside a ColumnScope. Its
 * constructor takes the same ten values as FamHomeAddItem, and each choice reaches act with the
 * same arguments in the same order. Both parameter lists have to change together, or the sheet and
 * the home row will act differently.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.Me

// Content of the add bottom sheet; picking an entry runs the same action as the home add row.
internal class FamHomeSheetContent(
    private val me: Me,
    private val photos: Boolean,
    private val can: (Destination) -> Boolean,
    private val sheet: MutableState<Boolean>,
    private val preview: Boolean,
    private val overlay: MutableState<String>,
    private val upload: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val admin: (String) -> Unit,
    private val context: Context,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only the choice handler is given here; unlike the home add row, no separate open-sheet
        // callback is passed.
        AddSheet(me, photos, can) { v -> act(preview, upload, admin, context, vm, sheet, overlay, v) }
    }
}
