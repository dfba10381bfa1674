/*
 * Maps an index to contentType(items[index]) so rows of equal type share compositions.
 */
package com.talvanex.familycloud.ui

class FamPeopleItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = contentType(items[index])
}
