/*
 * Returns null for any argument, which is never read here.
 */
package com.talvanex.familycloud.ui

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
