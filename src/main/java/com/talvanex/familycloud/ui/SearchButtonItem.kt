/*
 * Shows the search button plus the load's busy, error or empty state; pressing or retrying bumps
 * revision, and pressing also sets searched.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
private fun SearchButton(load: Remote, searched: MutableState<Boolean>, revision: MutableIntState) {
    Button(onClick = { searched.value = true; revision.intValue += 1 }, enabled = !load.loading) { Text(fc("release_search")) }
    if (load.loading || load.error != null) BusyOrError(load) { revision.intValue += 1 }
    // The empty notice needs searched, so nothing shows before the first press or after a season
    // change.
    if (searched.value && !load.loading && load.error == null && rows(load.value).isEmpty()) Text(fc("release_none"))
}
