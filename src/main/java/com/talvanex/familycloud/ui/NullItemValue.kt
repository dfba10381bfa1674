/*
 * A stateless function that ignores its argument and returns null for every item.
 */
package com.talvanex.familycloud.ui

object NullItemValue : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
