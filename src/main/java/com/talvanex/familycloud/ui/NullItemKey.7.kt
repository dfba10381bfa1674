/*
 * A key function that returns null for every item, whatever its value.
 */
package com.talvanex.familycloud.ui

private val NullItemKey: (Any?) -> Any? = { null }
