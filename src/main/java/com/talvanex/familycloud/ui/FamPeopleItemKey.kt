/*
 * Maps an index to key(items[index]); Compose needs each key to be unique.
 */
package com.talvanex.familycloud.ui

class FamPeopleItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
