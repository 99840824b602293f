/*
 * Persists the last dismissed review year in private SharedPreferences; dismissedYear returns 0
 * until dismiss stores one, and apply writes asynchronously.
 */
package dev.jocelyn.oneline.slices.share

import android.content.Context

object YearReviewDismissal {
    private const val FILE = "year_review"
    private const val KEY = "dismissed_year"

    fun dismissedYear(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY, 0)

    fun dismiss(context: Context, year: Int) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putInt(KEY, year).apply()
    }
}
