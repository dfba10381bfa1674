/*
 * Builds the admin requests row, whose detail text depends on the Remote status: a fixed hint
 * while loading or failed, otherwise a formatted pending count.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.R

@Composable
internal fun LazyItemScope.FamAdminRequestsItem(
    status: Remote,
    context: Context,
    open: (String) -> Unit,
) {
    AdminDestination(
        title = fc("requests"),
        detail = when {
            // If either flag is set, the row shows the hint, so status.value is read for
            // pendingMediaRequests only after a load finishes without error.
            status.error != null || status.loading -> fc("admin_requests_hint")
            else -> context.getString(
                R.string.fa_admin_pending_count,
                status.value.num("pendingMediaRequests").toInt(),
            )
        },
        tag = "admin:requests",
        onClick = { open("requests") },
    )
}
