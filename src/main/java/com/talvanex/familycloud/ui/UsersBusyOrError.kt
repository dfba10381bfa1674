package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * Lazy-list row that shows the user list's loading or failure state from users.
 */
internal class UsersBusyOrError(
    private val users: Remote,
    private val revision: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Retrying bumps the revision so the user list is reloaded.
        BusyOrError(users) { revision.intValue += 1 }
    }
}
