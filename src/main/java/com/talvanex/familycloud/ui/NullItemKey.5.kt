/*
 * Item function that returns null for any item passed in.
 */
package com.talvanex.familycloud.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
