/*
 * Content-type function returning null for any item, so all items share one type.
 */
package com.talvanex.familycloud.ui

object DefaultContentType : Function1<Any?, Any?> {
	override fun invoke( it: Any? ): Any? = null
}
