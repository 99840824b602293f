package dev.jocelyn.oneline.slices.share

/** The year's finished books, oldest first. */
data class BooksFinished(
    val titles: List<String>,
) {
    /** How many books were finished. */
    val count: Int get() = titles.size
}
