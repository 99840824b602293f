package dev.jocelyn.oneline.slices.habits

/** The lifecycle a past note can be in. A note starts [OPEN]. */
enum class NoteStatus { OPEN, FINISHED, SET_ASIDE }
