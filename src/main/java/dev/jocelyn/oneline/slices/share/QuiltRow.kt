package dev.jocelyn.oneline.slices.share

/**
 * One habit's row; because these are sets, a repeated day index counts once.
 */
data class QuiltRow(
  val name: String,
  /** Days the habit was kept, as day indices. */
  val kept: Set<Int>,
  /** Days on which it finished, as day indices. */
  val finished: Set<Int> = emptySet(),
)
