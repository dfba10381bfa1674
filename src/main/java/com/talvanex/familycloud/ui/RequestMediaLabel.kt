/*
 * Button label inside a RowScope: admins get the add_media text from fc, and everyone else gets
 * request_media.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RequestMediaLabel(
    private val admin: Boolean,
) {
    @Composable
    fun RowScope.invoke() {
        Text(fc(if (admin) "add_media" else "request_media"))
    }
}
