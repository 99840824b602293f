package dev.jocelyn.oneline.slices.share

/** One spine on the shelf: its height and its tone. */
data class SpineSpec(val height: Int, val tone: Int)
