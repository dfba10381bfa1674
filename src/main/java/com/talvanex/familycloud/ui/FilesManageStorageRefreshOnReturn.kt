package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Counts again when the page comes back into view, for example after Android's settings or
 * another app freed space: each resume after the first bumps [revision].
 */
@Composable
internal fun FilesManageStorageRefreshOnReturn(revision: MutableIntState) {
    val resumes = remember { intArrayOf(0) }
    LifecycleResumeEffect(Unit) { if (resumes[0]++ > 0) revision.intValue++; onPauseOrDispose {} }
}
