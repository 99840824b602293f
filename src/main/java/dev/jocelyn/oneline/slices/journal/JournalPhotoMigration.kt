package dev.jocelyn.oneline.slices.journal

import android.content.Context
import android.net.Uri
import dev.jocelyn.oneline.core.EventStore
import dev.jocelyn.oneline.core.PhotoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Copies journal photos whose reference is not yet a [PhotoStore] key into the [PhotoStore].
 *
 *  For each such day the photo is copied out of the stored URI and a same-day [PhotoAttached]
 *  carrying the new key is appended, which supersedes the old reference. That makes this
 *  idempotent: a second run finds only keys and does nothing. A reference that can't be
 *  copied is left untouched. */
suspend fun migrateLegacyJournalPhotos(context: Context, store: EventStore) {
    // This reads the current timeline, so only the photo each day shows now is copied. References
    // already superseded or removed are skipped.
    val staleRefs = store.events.first().journalTimeline()
        .mapNotNull { entry -> entry.photoUri?.let { entry.date.toEpochDay() to it } }
        .filterNot { (_, ref) -> PhotoStore.isOwnedKey(ref) }
    if (staleRefs.isEmpty()) return
    for ((epochDay, ref) in staleRefs) {
        // If the copy fails, the old reference is kept as it is.
        val key = withContext(Dispatchers.IO) { PhotoStore.copyIn(context, Uri.parse(ref)) }
            ?: continue
        // This is appended after the day's earlier events, so it becomes the latest PhotoAttached
        // and wins in every latest-wins fold.
        store.append(PhotoAttached(epochDay = epochDay, photoUri = key))
    }
}
