/*
 * On invoke, hands select the month as yyyy-MM text from YearMonth.toString.
 */
package com.talvanex.familycloud.ui

import java.time.YearMonth

internal class MonthSelectAction(
    private val select: (String) -> Unit,
    private val month: YearMonth,
) : Function0<Unit> {
    override fun invoke() {
        select(month.toString())
    }
}
