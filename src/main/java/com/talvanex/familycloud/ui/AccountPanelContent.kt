/*
 * Shows three stacked lines inside the caller's column: the account name, used bytes against quota
 * formatted by the view model, and the text fc returns for the "privacy" key.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvanex.familycloud.core.Me

// Read-only account summary: name, storage usage and the privacy note.
@Composable
internal fun ColumnScope.AccountPanelContent(
    me: Me,
    vm: AppViewModel
) {
    Text(
        text = me.name,
        style = FcType.title
    )
    // Both byte counts go through the same formatter and are joined with a spaced slash, used
    // amount first and quota second.
    val usage = vm.formatSize(me.usageBytes) + " / " + vm.formatSize(
        me.quotaBytes
    )
    Text(
        text = usage,
        color = P.muted,
        style = FcType.meta
    )
    val privacy = fc("privacy")
    Text(
        text = privacy,
        color = P.textSecondary,
        style = FcType.body
    )
}
