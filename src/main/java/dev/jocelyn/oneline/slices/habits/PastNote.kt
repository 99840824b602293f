package dev.jocelyn.oneline.slices.habits

/**
 * One past note, carrying its own [ref] as the identity notes are matched by.
 */
data class PastNote(
    val note: String,
    val ref: String?,
    val epochDay: Long,
    val status: NoteStatus = NoteStatus.OPEN,
) {
    /**
     * The identity two notes share when they're the same bullet — the ref, or
     * the lowercased note text when there is none.
     */
    val identity: String get() = ref ?: note.lowercase()

    /** Whether the note is [NoteStatus.FINISHED]. */
    val finished: Boolean get() = status == NoteStatus.FINISHED

    /** Finished or set aside — anything but open. */
    val closed: Boolean get() = status != NoteStatus.OPEN
}
