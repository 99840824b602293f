/*
 * Declares four fixed trend labels as a plain enum carrying no data.
 */
package dev.jocelyn.oneline.slices.stats

enum class TrendBand { STRONG, SLIPPING, NEW, QUIET }
