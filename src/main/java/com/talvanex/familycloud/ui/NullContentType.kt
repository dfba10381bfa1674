/*
 * Content-type function that returns null for whatever item it is given.
 */
package com.talvanex.familycloud.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
