package dev.jocelyn.oneline.slices.journal

/**
 * A habit's note attached to one day, with the names of the other habits that also finished that
 * day.
 */
private data class DayNote(
    val name: String,
    val note: String,
    val finished: Boolean,
    val alsoFinished: List<String>,
)
