package dev.jocelyn.oneline.slices.books

import dev.jocelyn.oneline.ui.NoteLookup
import dev.jocelyn.oneline.ui.NoteSuggestions

/** Book titles for reading habits, looked up on Open Library. */
internal object BookNoteSuggestions : NoteSuggestions {

    override fun appliesTo(habitName: String): Boolean = isReadingHabit(habitName)

    // Queries shorter than three characters are answered empty without a search.
    override suspend fun lookUp(query: String): NoteLookup {
        // Length is counted after trimming, so "  ab " runs no search.
        val q = query.trim()
        if (q.length < MIN_QUERY_LENGTH) {
            return NoteLookup.Answered(emptyList())
        }
        return searchOpenLibrary(q)
    }

    private const val MIN_QUERY_LENGTH = 3
}
