package dev.jocelyn.oneline.slices.share

/** The period a share plate covers: one written day, a month, or a year. */
enum class Plate { DAY, MONTH, YEAR }
