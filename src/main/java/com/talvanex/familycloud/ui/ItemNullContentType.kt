/*
 * A shared function object that ignores its argument and returns null for every input.
 */
package com.talvanex.familycloud.ui

object ItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
