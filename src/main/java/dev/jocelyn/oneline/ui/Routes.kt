/*
 * Route strings for navigation; day(19000) fills the DAY pattern to give "day/19000".
 */
package dev.jocelyn.oneline.ui

object Routes {
    const val TODAY = "today"
    const val CALENDAR = "calendar"
    const val HABITS = "habits"
    const val STATS = "stats"
    const val SETTINGS = "settings"
    const val DAY = "day/{epochDay}"

    fun day(epochDay: Long) = "day/$epochDay"
}
