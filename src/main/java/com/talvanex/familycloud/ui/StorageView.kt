/*
 * Lists three storage views, each pairing a key with a preference string.
 */
package com.talvanex.familycloud.ui

private enum class StorageView(val key: String, val preference: String) { Usage("usage", "breakdown"), Drives("drives", "disk"), Allowances("allowances", "people") }
