package com.talvanex.familycloud.ui

/** An already known download: its id, local path and status. */
internal data class ExistingDownload(val id: Long, val path: String?, val status: Int)
