/*
 * Builds the admin list entry for people, whose tap calls open with "people".
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.R

@Composable
internal fun LazyItemScope.PeopleItem(
    status: Remote,
    context: Context,
    open: (String) -> Unit,
) = AdminDestination(
    fc("people"),
    if (status.error == null && !status.loading) {
        context.getString(
            R.string.fa_admin_member_count,
            status.value.num("userCount").toInt(),
            status.value.num("disabledUsers").toInt(),
        )
    } else {
        fc("admin_people_hint")
    },
    "admin:people",
) { open("people") }
