/*
 * Holds four Row-scoped composable lambdas, one icon and three text labels, as top-level values so
 * each caller reuses the same instance instead of building a new lambda.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Shows FcIcons.reload at a fixed 24 dp; the null content description marks it as decorative for
 * accessibility services.
 */
internal val lambda250789455: @Composable RowScope.() -> Unit = {
    Icon(
        FcIcons.reload,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
    )
}

internal val placeCoverCancelLabel: @Composable RowScope.() -> Unit = {
    Text(fc("cancel"))
}

internal val placeCoverWholeSceneLabel: @Composable RowScope.() -> Unit = {
    Text(fc("photos_whole_scene"))
}

/**
 * Same key as placeCoverCancelLabel, but a separate value, so editing one leaves the other as is.
 */
internal val lambda1707447486: @Composable RowScope.() -> Unit = {
    Text(fc("cancel"))
}
