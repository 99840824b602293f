package dev.jocelyn.oneline.slices.journal

import dev.jocelyn.oneline.slices.habits.NoteStatus

/** The habit tags, notes and fullness for one day. */
internal data class DayHabits(
    val tags: List<String>,
    val notes: List<DayNote>,
    val fullness: Float,
)

/** One named note for a day, with its status. */
internal data class DayNote(val name: String, val note: String, val status: NoteStatus) {
    /**
     * Both are derived from status, so a note is never both finished and set aside.
     */
    val finished get() = status == NoteStatus.FINISHED
    val setAside get() = status == NoteStatus.SET_ASIDE
}
