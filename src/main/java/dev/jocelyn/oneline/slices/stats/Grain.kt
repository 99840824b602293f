package dev.jocelyn.oneline.slices.stats

/** The drill grain for a lens - how finely the journal is sliced. */
enum class Grain(val label: String) { WEEK("Week"), MONTH("Month"), YEAR("Year") }
