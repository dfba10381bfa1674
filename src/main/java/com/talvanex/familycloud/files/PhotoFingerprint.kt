/*
 * Pairs a content hash string with a byte size as one immutable value.
 */
package com.talvanex.familycloud.files

data class PhotoFingerprint(val hash: String, val size: Long)
