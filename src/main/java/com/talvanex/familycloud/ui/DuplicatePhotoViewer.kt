/*
 * Shows one cloud photo in FamPhotoViewer, where going back clears openCloud and deletion goes
 * through CloudMatchRemover over the shared groups.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

internal class DuplicatePhotoViewer(
    private val vm: AppViewModel,
    private val photo: JsonElement,
    private val notice: (String) -> Unit,
    private val openCloud: MutableState<JsonElement?>,
    private val groups: MutableState<List<PhotoMatchGroup>>
) {
    @Composable
    fun invoke() = FamPhotoViewer(
        vm = vm,
        photo = photo,
        onBack = remember { { openCloud.value = null } },
        notice = notice,
        deleteMatches = remember(vm) { CloudMatchRemover(vm, groups) }
    )
}
