package dev.jocelyn.oneline.ui

/**
 * One pickable item for a fillable note: a display [label] plus optional [detail] line and an opaque
 * [ref] for the provider.
 */
internal data class NoteSuggestion(
    val label: String,
    val detail: String?,
    val ref: String?,
)
