/*
 * A function that returns null as the content type for every item.
 */
package com.talvanex.familycloud.ui

object NoContentType2 : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
