package com.talvanex.familycloud.ui

import android.net.Uri
import com.talvanex.familycloud.core.CloudDocument

/**
 * An audio file to import; remote may be null.
 */
internal data class AudioImportFile(
    val uri: Uri,
    val name: String,
    val size: Long,
    val remote: CloudDocument?,
)
