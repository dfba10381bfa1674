/*
 * Carries a title and label-number rows, plus an optional note, Destination and person value.
 */
package com.talvanex.familycloud.ui

internal data class StorageBreakdown(
    val title: String,
    val rows: List<Pair<String, Double>>,
    val note: String? = null,
    val browse: Destination? = null,
    val person: Long? = null,
)
