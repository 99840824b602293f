/*
 * Two-valued choice between a timeline and a calendar layout.
 */
package dev.jocelyn.oneline.slices.journal

internal enum class HistoryMode { TIMELINE, CALENDAR }
