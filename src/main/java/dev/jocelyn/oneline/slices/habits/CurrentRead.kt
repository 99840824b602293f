package dev.jocelyn.oneline.slices.habits

/**
 * A read with the run of days it covers, from [sinceEpochDay] through [lastEpochDay].
 */
data class CurrentRead(
    val note: String,
    val ref: String?,
    val sinceEpochDay: Long,
    val days: Int,
    val lastEpochDay: Long,
)
