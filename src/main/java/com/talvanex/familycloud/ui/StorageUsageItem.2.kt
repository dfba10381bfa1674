/*
 * Picks used and total byte counts for either the cloud account or the phone, then hands them to
 * StorageUsagePanel inside a Panel.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private class StorageUsageItem(
  private val cloud: Boolean,
  private val identity: Remote,
  private val me: Me,
  private val phone: Pair<Long, Long>,
  private val context: Context,
  private val vm: AppViewModel,
) {
  @Composable
  fun LazyItemScope.Content() {
    // For cloud, the identity value wins and me fills in when the field is absent or not parseable
    // as a Long; for the phone, used is first minus second, so 64 and 20 give 44.
    val used = if (cloud) (obj(identity.value)["usageBytes"]?.jsonPrimitive?.longOrNull ?: me.usageBytes) else phone.first - phone.second
    // On the phone side, phone.first is the total.
    val total = if (cloud) (obj(identity.value)["quotaBytes"]?.jsonPrimitive?.longOrNull ?: me.quotaBytes) else phone.first
    Panel { StorageUsagePanel(context, vm, used, total, cloud).run { Content() } }
  }
}
