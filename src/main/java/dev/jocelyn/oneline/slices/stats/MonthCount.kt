/*
 * Holds a calendar month paired with an integer entry count.
 */
package dev.jocelyn.oneline.slices.stats

import java.time.YearMonth

data class MonthCount(
    val month: YearMonth,
    val entries: Int,
)
