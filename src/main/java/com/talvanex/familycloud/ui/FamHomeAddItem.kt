/*
 * Wraps the home screen's add row as a lazy-list item: AddItem builds a FamHomeAddItem from its
 * arguments and invokes it at once with its receiving LazyItemScope. The instance keeps no state
 * of its own. The sheet and overlay MutableState objects belong to the caller, so writes made here
 * reach any composable that reads them.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.Me

internal class FamHomeAddItem(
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
    operator fun invoke(scope: LazyItemScope) {
        HomeAdd(
            me,
            photos,
            can,
            { v -> act(preview, upload, admin, context, vm, sheet, overlay, v) }
        ) { if (!preview) sheet.value = true }
    }
}

@Composable internal fun LazyItemScope.AddItem(
    me: Me, photos: Boolean, can: (Destination) -> Boolean, sheet: MutableState<Boolean>, preview: Boolean, overlay: MutableState<String>,
    upload: ManagedActivityResultLauncher<Array<String>, List<Uri>>, admin: (String) -> Unit, context: Context, vm: AppViewModel,
) = FamHomeAddItem(me, photos, can, sheet, preview, overlay, upload, admin, context, vm)(this)
