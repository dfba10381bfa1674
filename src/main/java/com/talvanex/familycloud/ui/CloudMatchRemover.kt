/*
 * Binds the view model and group state so removeCloudMatches can be passed as a one-argument
 * callback.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

internal class CloudMatchRemover(
    private val vm: AppViewModel,
    private val groups: MutableState<List<PhotoMatchGroup>>
) : (Set<String>) -> Unit {
    override fun invoke(matches: Set<String>) = removeCloudMatches(vm, groups, matches)
}
