/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.talvanex.familycloud.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
