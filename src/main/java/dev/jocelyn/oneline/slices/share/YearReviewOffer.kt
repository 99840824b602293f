/*
 * Pairs the reviewed year with whether the review prompt appears.
 */
package dev.jocelyn.oneline.slices.share

data class YearReviewOffer(
    val year: Int,
    val show: Boolean,
)
