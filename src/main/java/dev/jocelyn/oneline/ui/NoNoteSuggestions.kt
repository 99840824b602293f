package dev.jocelyn.oneline.ui

/** Placeholder with no provider: nothing applies and every lookup answers empty. */
internal object NoNoteSuggestions : NoteSuggestions {
    override fun appliesTo(habitName: String): Boolean = false
    /**
     * Answers Answered rather than Unavailable, so an empty result reads as a normal answer.
     */
    override suspend fun lookUp(query: String): NoteLookup = NoteLookup.Answered(emptyList())
}
