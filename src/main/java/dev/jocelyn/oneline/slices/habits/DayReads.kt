package dev.jocelyn.oneline.slices.habits

/**
 * A day's reads plus whether they are legacy entries.
 */
internal class DayReads(val notes: List<PastNote>, val legacy: Boolean)
