package dev.jocelyn.oneline.slices.share

/**
 * Share plate content; by default the plate is a month plate, not warm, with no spines and no
 * quilt.
 */
data class PlateText(
  val eyebrow: String,
  val period: String,
  val hero: String,
  val sub: String,
  /** Habit count label, e.g. "6 habits". May be null. */
  val habits: String?,
  /** Finished count label, e.g. "11 finished". May be null. */
  val finishedLabel: String?,
  /** Finished text shown inline. May be null. */
  val finishedInline: String?,
  val spines: List<SpineSpec> = emptyList(),
  val plate: Plate = Plate.MONTH,
  /** Whether the plate is drawn in its warm style. */
  val warm: Boolean = false,

  /** Quilt data for this card; null when there is none. */
  val quilt: Quilt? = null,
)
