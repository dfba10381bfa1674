/*
 * Returns null as the content type for any item it is given.
 */
package com.talvanex.familycloud.ui

internal object FamAddMediaDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
