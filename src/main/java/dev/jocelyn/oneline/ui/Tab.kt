package dev.jocelyn.oneline.ui

/**
 * Pairs a route string with the label shown for it.
 */
private data class Tab(
    val route: String,
    val label: String,
)
