package dev.jocelyn.oneline.slices.habits

/**
 * The per-identity closing index: identity → `(dayClosed, how)`.
 */
internal class Closings(private val byIdentity: Map<String, Pair<Long, NoteStatus>>) {

    /**
     * How [note] shows: the closing's status if it was closed on or after the
     * note's day, otherwise [NoteStatus.OPEN].
     */
    fun statusOf(note: PastNote): NoteStatus =
        byIdentity[note.identity]
            ?.takeIf { (dayClosed, _) -> dayClosed >= note.epochDay }
            ?.second
            ?: NoteStatus.OPEN

    /**
     * The day [identity] was closed, if ever.
     */
    fun closedOn(identity: String): Long? = byIdentity[identity]?.first
}
