/*
 * Moves the selected copies of duplicate photos to the device trash. Before anything moves, it
 * picks a keeper in every affected group: a remaining copy whose fingerprint matches the removed
 * ones. A group with no such keeper makes the whole call fail with nothing moved. Each moved path
 * is then appended to removedPaths, so the caller learns what was done even if a later move
 * throws.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.DeviceTrash
import com.talvanex.familycloud.files.checkedDeviceFile
import com.talvanex.familycloud.files.fingerprintPhoto
import java.io.IOException

internal suspend fun deviceDuplicateFilesConfirm(
    groups: List<List<DevicePhoto>>,
    context: Context,
    removed: Set<String>,
    removedPaths: MutableList<String>,
) {
    val groupByPath = LinkedHashMap<String, List<DevicePhoto>>()
    // Groups are keyed by the path of their first photo, so each group must be non-empty for
    // first() to succeed.
    groups.forEach { group -> groupByPath[group.first().path] = group }
    val remainingByPath = LinkedHashMap<String, List<DevicePhoto>>()
    groupByPath.forEach { (path, group) ->
        remainingByPath[path] = group.filterNot { removed.contains(it.path) }
    }
    // Only groups with at least one selected copy are touched.
    val selectedPairs = groups.filter { group -> group.any { removed.contains(it.path) } }
    val selectedKeepers = LinkedHashMap<String, DevicePhoto>()
    selectedPairs.forEach { pair ->
        val remaining = remainingByPath.getValue(pair.first().path)
        val removedInPair = pair.filter { removed.contains(it.path) }
        // All keepers are resolved before the first move, so an IllegalStateException from
        // requireKeeper leaves every file in place.
        selectedKeepers[pair.first().path] = requireKeeper(context, remaining, removedInPair)
    }
    selectedPairs.forEach { pair ->
        val removedInPair = pair.filter { removed.contains(it.path) }
        removedInPair.forEach { photo ->
            val current = selectedKeepers.getValue(pair.first().path)
            // The keeper is checked again right before each single move in its group.
            checkedDeviceFile(context, current)
            DeviceTrash.move(context, photo)
            // The path is recorded only after the move returns, so removedPaths lists exactly the
            // completed moves.
            removedPaths.add(photo.path)
        }
    }
}

/** Returns a remaining copy whose fingerprint matches the removed copies, or fails if none does. */
private suspend fun requireKeeper(
    context: Context,
    keepers: List<DevicePhoto>,
    removedDuplicates: List<DevicePhoto>,
): DevicePhoto {
    // If the removed copies give two different fingerprints, the set has size 2 and no keeper can
    // qualify.
    val seed = removedDuplicates.map { fingerprintPhoto(context, it) }.toSet()
    for (keeper in keepers) {
        try {
            // A keeper whose fingerprint read throws IOException is skipped, and the next one is
            // tried.
            if (seed.size == 1 && fingerprintPhoto(context, keeper) in seed) return keeper
        } catch (e: IOException) {
        }
    }
    // error() throws IllegalStateException, which the caller catches; this also happens when every
    // copy in a group was selected.
    error(fc(context, "files_keeper_changed"))
}
