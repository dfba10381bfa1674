/*
 * Maps every argument to null; the argument is ignored entirely.
 */
package com.talvanex.familycloud.ui

object DefaultContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
