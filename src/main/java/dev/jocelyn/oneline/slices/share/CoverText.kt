package dev.jocelyn.oneline.slices.share

/**
 * The cover's words: the [headline], an optional [secondary] line, and whether the year is
 * [quiet] (few written days, so months are named instead of the longest run).
 */
data class CoverText(
    val headline: String,
    val secondary: String?,
    val quiet: Boolean,
)
