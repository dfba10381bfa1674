/*
 * Keeps a list of visited paths and the current index, starting with one empty path.
 */
package com.talvanex.familycloud.ui

internal class FolderHistory(
    val paths: MutableList<String> = mutableListOf(""),
    var index: Int = 0,
)
