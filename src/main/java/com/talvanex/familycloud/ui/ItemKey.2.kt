/*
 * Adapts an item key function to look items up by index.
 */
package com.talvanex.familycloud.ui

class ItemKey(private val key: Function1<Any?, Any>, private val items: kotlin.collections.List<Any?>) : Function1<Int, Any> {
	override fun invoke( i: Int ) = key.invoke(items[i])
}
