/*
 * Focus-properties setter that sends downward focus to the first episode's requester and falls
 * back to FocusRequester.Default when there are no episodes or no requester for the first key.
 */
package com.talvanex.familycloud.ui

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class FamTvFocusDown(
    private val episodeKeys: List<String>,
    private val episodeFocus: Map<String, FocusRequester>,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        val s = episodeKeys.firstOrNull()
        val requester = s?.let { episodeFocus[it] } ?: FocusRequester.Default
        focusProperties.down = requester
    }
}
