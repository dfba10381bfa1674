/*
 * Holds entries picked at one path, marked for copy or move.
 */
package com.talvanex.familycloud.ui

data class FileClipboard(
    val account: Long,
    val space: String,
    val path: String,
    val names: List<String>,
    val move: Boolean,
    val versions: Map<String, String?>,
)
