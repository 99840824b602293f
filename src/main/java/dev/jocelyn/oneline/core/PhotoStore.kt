package dev.jocelyn.oneline.core

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * App-owned photo storage.
 *
 * A picked photo is copied into app-owned storage and referenced by a filename key ([copyIn]).
 *
 * Keys without a scheme (e.g. `abc.jpg`) resolve to files in `filesDir/photos/`. Values containing
 * `://` are treated as external references and handed back as-is. Each key is a fresh UUID, so
 * copied files are never overwritten.
 */
object PhotoStore {
    private const val DIR = "photos"

    /**
     * This runs on every lookup, so the directory exists before any file is opened for writing.
     */
    fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    fun fileForKey(context: Context, key: String): File = File(dir(context), key)

    /** A stored reference that lives inside app-owned storage (vs. an external URI). */
    fun isOwnedKey(ref: String): Boolean = "://" !in ref

    /** Image model for a stored reference, or null. */
    fun model(context: Context, ref: String?): Any? = when {
        ref == null -> null
        isOwnedKey(ref) -> fileForKey(context, ref)
        else -> ref
    }

    /**
     * Copies a picked/shared [source] into app-owned storage and returns its filename key, or null
     * on failure. The key is the entire persisted reference.
     */
    fun copyIn(context: Context, source: Uri): String? {
        val resolver = context.contentResolver
        // An unrecognised or null MIME type falls back to jpg.
        val ext = when (resolver.getType(source)) {
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "image/heic", "image/heif" -> "heic"
            else -> "jpg"
        }
        val key = "${UUID.randomUUID()}.$ext"
        val dest = fileForKey(context, key)
        return try {
            // A null stream returns null before the destination file is ever created.
            resolver.openInputStream(source)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            key
        } catch (e: Exception) {
            // Removes any partly written file, so a failed copy leaves nothing behind.
            dest.delete()
            null
        }
    }

    /**
     * Writes a backed-up photo file described by relative [key]. Idempotent and immutable: if the
     * file already exists it is left untouched and reported as a duplicate (returns false) — a
     * photo is never overwritten or deleted. Returns true if newly written.
     */
    @Throws(IOException::class)
    fun writeFromBackup(context: Context, key: String, bytes: ByteArray): Boolean {
        val dest = fileForKey(context, key)
        // The trailing separator stops a sibling such as "photos2" from passing the prefix check,
        // and canonicalPath resolves "..", so a key like "../x.jpg" is rejected.
        val base = dir(context).canonicalPath + File.separator
        if (!dest.canonicalPath.startsWith(base)) {
            throw IOException("Photo key resolves outside the photo directory: $key")
        }
        // An existing file is never rewritten, and false reports it as a duplicate.
        if (dest.exists()) return false
        dest.outputStream().use { it.write(bytes) }
        return true
    }
}
