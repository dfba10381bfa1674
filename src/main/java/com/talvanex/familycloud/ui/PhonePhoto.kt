/*
 * Immutable value pairing one item's URI with its name, size, modified, generation and video flag.
 */
package com.talvanex.familycloud.ui

import android.net.Uri

/**
 * Generated equality and hashing compare all six properties.
 */
internal data class PhonePhoto(
    val uri: Uri,
    val name: String,
    val size: Long,
    val modified: Long,
    val generation: Long,
    val video: Boolean
)
