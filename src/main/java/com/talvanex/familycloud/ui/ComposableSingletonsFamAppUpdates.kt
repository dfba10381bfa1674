/*
 * Supplies fixed composable pieces for an update prompt: three row-scoped text labels, a download
 * icon and a close icon. Each piece is a val on a singleton object, so it is built once and the
 * same lambda instance is reused wherever it is passed.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsFamAppUpdates {

    /**
     * The RowScope receiver lets this label be passed directly as the content of a Row-based slot.
     */
    internal val `lambda$-1901768064`: @Composable RowScope.() -> Unit = { Text(fc("update_must")) }

    /**
     * The icon has no content description, so accessibility services treat it as decorative. With
     * 12dp padding on each side of a 24dp icon, its footprint is 48dp.
     */
    internal val `lambda$1885898991`: @Composable () -> Unit = {
        Icon(
            imageVector = FcIcons.download,
            contentDescription = null,
            modifier = Modifier.padding(12.dp).size(24.dp),
            tint = p.accentOn,
        )
    }

    /**
     * This icon carries a description because no visible text accompanies it.
     */
    internal val `lambda$-257186511`: @Composable () -> Unit = {
        Icon(imageVector = FcIcons.close, contentDescription = fc("update_dismiss_version"))
    }

    internal val `lambda$626168763`: @Composable RowScope.() -> Unit = { Text(fc("tv_update_now")) }

    internal val `lambda$-573557053`: @Composable RowScope.() -> Unit = { Text(fc("update_remind")) }
}
