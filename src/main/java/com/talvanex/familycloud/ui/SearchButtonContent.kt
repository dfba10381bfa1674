package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag

private class SearchButtonContent(
    private val query: MutableState<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager?,
    private val searched: MutableState<String>,
    private val resultJson: MutableState<String?>,
    private val notice: (String) -> Unit,
    private val context: Context,
) {
    @Composable
    fun Content() {
        // Enabled only when the trimmed query has at least 2 characters, so "  a " stays disabled.
        val enabled = query.value.trim().length >= 2
        IconButton(
            onClick = remember(query, keyboard, focus, searched, resultJson, notice, context) {
                { search(keyboard, focus, notice, context, query, searched, resultJson) }
            },
            enabled = enabled,
            modifier = Modifier.testTag("add:search"),
            content = ComposableSingletonsFamAddMediaKt.searchIcon,
        )
    }
}

/**
 * The search the button runs, as FamAddMedia's own: a query of two characters or more (after
 * trimming) becomes the searched one and clears the last acquire result; a shorter one only raises
 * the notice.
 */
internal fun search(
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager?,
    notice: (String) -> Unit,
    context: Context,
    query: MutableState<String>,
    searched: MutableState<String>,
    resultJson: MutableState<String?>,
) {
    if (query.value.trim().length >= 2) {
        keyboard?.hide()
        focus?.clearFocus()
        searched.value = query.value.trim()
        resultJson.value = null
    } else notice(fc(context, "add_min_query"))
}

/** The add-media page's composable lambdas that the button names: its search icon. */
internal object ComposableSingletonsFamAddMediaKt {
    val searchIcon: @Composable () -> Unit = { Icon(FcIcons.search, fc("search")) }
}
