/*
 * Holds a storage byte total for one kind or one person.
 */
package com.talvanex.familycloud.ui

data class StorageMapItem(
    val kind: String,
    val bytes: Double,
    val personId: Long? = null,
) {
    /**
     * A non-null personId wins, so 7 gives "person:7"; otherwise the key is kind.
     */
    val key: String get() = personId?.let { "person:$it" } ?: kind
}
