/*
 * Applies the content-type function to the item at the given index.
 */
package com.talvanex.familycloud.ui

class FamTransfersItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = contentType(
      items[it]
  )

}
