package dev.jocelyn.oneline.slices.habits

/**
 * A finished habit's note resolved for display.
 */
data class FinishedNote(
    val habitId: String,
    val note: String,
    val ref: String?,
    val epochDay: Long,
)
