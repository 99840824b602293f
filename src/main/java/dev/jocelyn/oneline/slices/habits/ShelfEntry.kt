package dev.jocelyn.oneline.slices.habits

/** One entry on the shelf: the note, and whether it is a legacy-only entry. */
class ShelfEntry(
  val note: PastNote,
  val legacyOnly: Boolean,
)
