package dev.jocelyn.oneline.ui

/** The outcome of a [NoteSuggestions.lookUp]. */
internal sealed interface NoteLookup {
    /** The provider answered, possibly with nothing. */
    data class Answered(val suggestions: List<NoteSuggestion>) : NoteLookup

    /** The query could not be answered by the provider. */
    data object Unavailable : NoteLookup
}
