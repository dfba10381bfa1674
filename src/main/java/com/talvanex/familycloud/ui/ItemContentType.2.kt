/*
 * Adapts an item content-type function to take list indices instead of items.
 */
package com.talvanex.familycloud.ui

class ItemContentType(private val contentType: Function1<Any?, Any>, private val items: kotlin.collections.List<Any?>) : Function1<Int, Any> {
	override fun invoke( it: Int ) = contentType.invoke(items[it])
}
