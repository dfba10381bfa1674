/*
 * Applies the key function to the item at the given index.
 */
package com.talvanex.familycloud.ui

class FamTransfersItemKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  override fun invoke(it: Int): Any = key(
      items[it]
  )

}
