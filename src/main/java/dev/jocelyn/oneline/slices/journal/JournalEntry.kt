package dev.jocelyn.oneline.slices.journal

import java.time.LocalDate

/** One day's journal note and/or photo. */
data class JournalEntry(
    val date: LocalDate,
    val text: String,
    val photoUri: String?,
) {
    /**
     * Whitespace-only text counts as empty; a photo alone is content.
     */
    val hasContent get() = text.isNotBlank() || photoUri != null
}
