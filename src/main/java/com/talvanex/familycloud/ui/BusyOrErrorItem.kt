package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * Renders the people request's busy or error state as a single lazy list row.
 */
internal class BusyOrErrorItem(
  private val people: Remote,
  private val revisionState: MutableIntState
) {
  @Composable operator fun invoke(scope: LazyItemScope) {
    // Retrying bumps the revision so the people list is reloaded.
    BusyOrError(people) { revisionState.intValue = revisionState.intValue + 1 }
  }
}
