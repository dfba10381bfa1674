/*
 * Puts the storage title and a refresh button into one list item; FamAdminStorage passes
 * revision.intValue to its status request, so each click changes that request's key.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FamAdminStorageHeadingItem(
    revision: MutableIntState,
) {
    // Only vertical padding is set here, because the list's content padding already supplies the
    // 20dp sides.
    PageHeading(
        title = fc("storage"),
        padding = PaddingValues(vertical = 8.dp),
    )
    // Incrementing revision requests a refresh; the error row's retry bumps this same counter.
    TextButton(
        onClick = { revision.intValue += 1 },
        content = { RefreshTextLambda(this) },
    )
}
