/*
 * A key or content-type function that gives null for every item.
 */
package com.talvanex.familycloud.ui

internal object HomeRecentNoKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
