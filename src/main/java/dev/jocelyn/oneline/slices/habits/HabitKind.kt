package dev.jocelyn.oneline.slices.habits

import kotlinx.serialization.Serializable

/**
 * The kind of a habit: a [PLAIN] tracker, a [PROJECT], or [BOOKS].
 */
@Serializable
enum class HabitKind {
    /**
     * Values are stored by constant name, so renaming one leaves saved events unreadable.
     */
    PLAIN,
    PROJECT,
    BOOKS,
    ;

    /** `true` for every kind except [PLAIN]. */
    val isProject: Boolean get() = this != PLAIN
}
