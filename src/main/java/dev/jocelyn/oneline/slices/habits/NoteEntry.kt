package dev.jocelyn.oneline.slices.habits

/** Facts extracted from one note. */
data class NoteEntry(
    val note: String,
    val ref: String?,
    val finished: String?,
    val finishedRef: String?,
)
