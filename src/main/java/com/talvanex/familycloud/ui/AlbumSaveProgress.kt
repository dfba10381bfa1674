/*
 * Immutable progress snapshot; defaults describe a run just started, with nothing saved yet.
 */
package com.talvanex.familycloud.ui

data class AlbumSaveProgress(val total: Int, val saved: Int = 0, val running: Boolean = true)
