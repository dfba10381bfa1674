/*
 * Serializable record that pairs a list of per-month counts with a single total.
 */
package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

@Serializable
data class GallerySummary(
    val months: List<MonthCount>,
    val total: Int,
)
