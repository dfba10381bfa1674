/*
 * Orders phone photos by size, smallest first, using compareValues.
 */
package com.talvanex.familycloud.ui

private class PhonePhotoSizeComparator : Comparator<PhonePhoto> {
    override fun compare(o1: PhonePhoto, o2: PhonePhoto): Int = compareValues(o1.size, o2.size)
}
