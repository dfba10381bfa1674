/*
 * Click handler that calls the open function with its stored space string.
 */
package com.talvanex.familycloud.ui

class FilesLocationsSpaceClick(
  private val open: Function1<String, Unit>,
  private val space: String,
) : Function0<Unit> {
  override fun invoke() {
    open(space)
  }

}
