package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/** Busy or error state of the map load; retrying bumps the revision. */
internal class StorageMapBusyItem(
  private val load: Remote,
  private val revision: MutableIntState,
) : FamItem() {
  @Composable
  override fun LazyItemScope.Content() {
    // Remembered without keys, so BusyOrError gets one stable lambda; each retry raises the
    // revision by one.
    val retry = remember { { revision.intValue = revision.intValue + 1 } }
    BusyOrError(load, retry)
  }
}
