package dev.jocelyn.oneline.slices.backup

import kotlinx.serialization.Serializable

/**
 * Event-log backup: a small header the [recognises] check keys off, then the
 * events verbatim.
 *
 * Forward compatibility is `ignoreUnknownKeys`; [recognises] rejects only a file
 * that is not an Onebit backup at all. Each event's payload rides as a `JsonElement`.
 */
@Serializable
internal data class BackupFile(
    val app: String = APP_TAG,
    val version: Int = FORMAT_VERSION,
    val exportedAt: Long,
    val events: List<BackupEvent>,
) {
    companion object {
        /** The current app tag written into every backup. */
        const val APP_TAG: String = "onebit"
        /**
         * Written on export only; decoding reads but never checks it.
         */
        const val FORMAT_VERSION: Int = 1

        /** Legacy app tags this importer accepts besides [APP_TAG]. */
        val LEGACY_APP_TAGS = setOf("one-line-a-day")

        /**
         * Only the app tag is checked; version is never compared, so any format version is
         * accepted.
         */
        fun recognises(tag: String): Boolean = tag == APP_TAG || tag in LEGACY_APP_TAGS
    }
}
