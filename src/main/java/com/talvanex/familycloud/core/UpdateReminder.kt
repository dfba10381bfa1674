package com.talvanex.familycloud.core

/**
 * Decides whether the update banner is shown.
 *
 * A version other than the suppressed one is always shown. The suppressed
 * version is shown again only if it was not dismissed and its reminder time
 * has come.
 */
object UpdateReminder {
    /**
     * && binds tighter than ||. A suppressed version that was dismissed stays hidden even after
     * remindAt.
     */
    fun visible(
        version: Int,
        suppressedVersion: Int,
        dismissed: Boolean,
        remindAt: Long,
        now: Long
    ): Boolean = version != suppressedVersion || !dismissed && now >= remindAt
}
