package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.core.Me

/** Root navigation. Modeled as a sealed interface so exhaustive `when` enforces every state. */
sealed interface Screen {
    /**
     * Carries no data, so one shared object serves as this state.
     */
    data object Splash : Screen

    /** No server address is saved yet: the user gives one before anything else. */
    data object ServerPicker : Screen

    /** Welcome / login. */
    data class Auth(
        val knownUser: String?,
        val latencyMs: Long?,
        val error: String? = null,
    ) : Screen

    /**
     * Everything the signed-in UI shows lives in one value; the defaults (files tab, online,
     * nothing open, no update) mean App(me) alone is a fresh session.
     */
    data class App(
        val me: Me,
        val onboarding: Boolean = false,
        val tab: Tab = Tab.FILES,
        val files: FilesState = FilesState(),
        val photos: PhotosState = PhotosState(),
        val conn: Conn = Conn.ONLINE,
        val sheet: FileEntry? = null,
        val showActivity: Boolean = false,
        val update: FamilyCloudApi.VersionInfo? = null,
        val updateProgress: Int = -1, // -1 means no progress
        val updateNoticeVisible: Boolean = false,
        val destination: Destination = Destination.HOME,
        val upload: List<FileEntry> = emptyList(),
        val sideCollapsed: Boolean = false,
        val offlineEnabled: Boolean = false,
    ) : Screen
}
