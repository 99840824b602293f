package dev.jocelyn.oneline.slices.share

/**
 * Everything a Quilt needs, in calendar day indices rather than epoch millis.
 */
data class Quilt(
  val rows: List<QuiltRow>,
  /** How wide the quilt is, in days. */
  val length: Int,
  /** The newest day index the quilt covers. */
  val upTo: Int,
)
