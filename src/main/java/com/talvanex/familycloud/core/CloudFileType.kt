/*
 * Maps a file name's extension to a MIME type and tests whether that extension falls in a fixed
 * set treated as executable.
 */
package com.talvanex.familycloud.core

object CloudFileType {
    /**
     * Keys are lowercase extensions without the dot; mime lowercases before lookup, so keys must
     * stay lowercase to match.
     */
    private val types = mapOf(
        "pdf" to "application/pdf",
        "txt" to "text/plain",
        "" to "text/markdown",
        "csv" to "text/csv",
        "json" to "application/json",
        "log" to "text/plain",
        "" to "application/rtf",
        "doc" to "application/msword",
        "" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "" to "application/vnd.ms-excel",
        "" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "" to "application/vnd.ms-powerpoint",
        "" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "" to "application/vnd.oasis.opendocument.text",
        "" to "application/vnd.oasis.opendocument.spreadsheet",
        "" to "application/vnd.oasis.opendocument.presentation",
        "zip" to "application/zip",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "gif" to "image/gif", "" to "", "avif" to "image/avif",
        "heic" to "image/heic", "heif" to "image/heif", "bmp" to "image/bmp",
        "" to "audio/mpeg", "" to "audio/mp4", "" to "audio/mp4",
        "flac" to "audio/flac", "ogg" to "audio/ogg", "wav" to "audio/wav",
        "opus" to "audio/ogg",
        "" to "video/mp4", "" to "video/quicktime",
        "" to "", "mkv" to "video/x-matroska",
    )

    /**
     * Takes the text after the last dot, so "Report.PDF" gives "pdf" and "application/pdf", while
     * an unlisted extension such as "gz" falls back to application/octet-stream.
     */
    fun mime(name: String) =
        types[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    /**
     * Uses the same lowercased last-dot extension as mime, so only the final suffix counts, not
     * earlier ones.
     */
    fun executable(name: String) = name.substringAfterLast('.', "").lowercase() in setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
    )
}
