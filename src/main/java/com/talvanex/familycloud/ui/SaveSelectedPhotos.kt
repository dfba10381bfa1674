/*
 * Saves every selected photo, then clears the selection and reports success.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveSelectedPhotos(
    vm: AppViewModel,
    notice: (String) -> Unit,
    context: Context,
    selection: MutableState<Set<String>>,
) {
    // Requests run one at a time, and a throwing request skips the rest, the clearing and the
    // notice.
    selection.value.forEach { id ->
        vm.service.requestJson("POST", "/api/photos/assets/${enc(id)}/save", jb("destination" to "photos"))
    }
    selection.value = emptySet()
    notice(fc(context, "saved_success"))
}
