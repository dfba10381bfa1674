/*
 * Emits two Texts: the section order heading in title style, then its help line in meta style and
 * the secondary color.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomeSectionOrderItem(
) {
    Text(fc("home_section_order"), style = FcType.title)
    Text(fc("home_order_help"), color = p.textSecondary, style = FcType.meta)
}
