/*
 * Admin list entry for video access with a fixed hint and "admin:video"; a tap opens
 * "video_access".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.VideoAccessItem(open: (String) -> Unit) = AdminDestination(
    fc("video_access"),
    fc("admin_video_hint"),
    "admin:video"
) { open("video_access") }
