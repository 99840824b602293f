package dev.jocelyn.oneline.slices.share

/** One page of the year's cards: the cover, the habits kept, or the books finished. */
sealed interface YearCard {
    /**
     * Each variant wraps exactly one payload for its page.
     */
    data class Cover(val cover: YearCover) : YearCard

    data class Habits(val kept: HabitsKept) : YearCard

    data class Books(val books: BooksFinished) : YearCard
}
