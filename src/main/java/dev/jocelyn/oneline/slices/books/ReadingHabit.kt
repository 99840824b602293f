package dev.jocelyn.oneline.slices.books

/**
 * Whether a habit [name] reads as a reading habit: one of its words is in
 * [WHOLE_WORDS] or starts with an entry of [WORD_STARTS].
 */
internal fun isReadingHabit(name: String): Boolean {
    val words = name.lowercase().split(NOT_LETTERS).filter { it.isNotEmpty() }
    return words.any { word ->
        word in WHOLE_WORDS || WORD_STARTS.any { word.startsWith(it) }
    }
}

/** Prefixes that mark a word as reading-related. */
private val WORD_STARTS = listOf("read", "")

/** Words that mark a habit as reading-related only when matched whole. */
private val WHOLE_WORDS = setOf("book", "books", "", "böcker", "novel", "novels")
private val NOT_LETTERS = Regex("")
