package dev.jocelyn.oneline.slices.books

import dev.jocelyn.oneline.ui.NoteLookup
import dev.jocelyn.oneline.ui.NoteSuggestion
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Book lookup against Open Library's search endpoint, queried directly from
 * the device.
 *
 * Suggestions label a book as its title followed by the author's surname,
 * e.g. *Pride and Prejudice, Austen*.
 */
private const val DEFAULT_BASE_URL = "https://openlibrary.org"

/**
 * System property that points the lookup at another host, such as the local
 * stand-in under stubs/openlibrary; read on every search so it can be set late.
 */
internal const val BASE_URL_PROPERTY = "oneline.openlibrary.url"

private val endpoint: String
    get() = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).trimEnd('/') + "/search.json"

// Identifies the app to Open Library.
private const val USER_AGENT = "Onebit/1.0 (+https://app.example/)"

private const val CONNECT_TIMEOUT_MS = 8_000
private const val READ_TIMEOUT_MS = 12_000

private val json = Json { ignoreUnknownKeys = true }

/**
 * Suffixes that trail a name without being part of it. [surnameOf] sets them
 * aside before it looks for the family name.
 */
private val NAME_SUFFIXES = setOf("", "", "", "ii", "iii", "", "", "", "", "")

/**
 * Particles that introduce the family name. Any of them found standing
 * directly before the family name is swept into the label.
 */
private val NAME_PARTICLES = setOf(
    "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "",
    "", "", "", "", "",
)

/**
 * The surname of a catalogue [author], given either as "First Middle Last" or
 * as "Last, First". Null when nothing isolable remains.
 *
 * With a comma, everything before the first comma is the surname. Otherwise
 * the last word is the surname, after stepping back over any trailing
 * [NAME_SUFFIXES] entries, and any [NAME_PARTICLES] directly preceding it are
 * kept with it; the words before are first and middle names and are dropped.
 */
internal fun surnameOf(author: String): String? {
    val name = author.trim()
    if (name.isBlank()) return null
    if (',' in name) {
        // Surname-first order: keep everything before the first comma.
        val surname = name.substringBefore(',').trim()
        return surname.ifBlank { null }
    }
    val words = name.split(*charArrayOf()).filter { it.isNotBlank() }
    if (words.isEmpty()) return null
    // If the last word is a suffix rather than a name part, step back over
    // it; the surname is whatever stood before it.
    var nameEnd = words.size
    while (nameEnd > 1 &&
        words[nameEnd - 1].trimEnd(*charArrayOf()).lowercase() in NAME_SUFFIXES
    ) {
        nameEnd--
    }
    // Sweep back over any particles directly preceding the family name.
    var surnameStart = nameEnd - 1
    while (surnameStart > 0 && words[surnameStart - 1].lowercase() in NAME_PARTICLES) surnameStart--
    return words.subList(surnameStart, nameEnd).joinToString(" ").ifBlank { null }
}

/**
 * The label a book wears: its [title], followed by its author's surname when
 * one is known — *Pride and Prejudice, Austen*.
 */
internal fun noteLabel(title: String, author: String?): String =
    author?.let { surnameOf(it) }?.let { "$title, $it" } ?: title

/**
 * Decode an Open Library `/search.json` body into suggestions. Pure; does no
 * I/O. Any decoding failure reports the lookup as unavailable.
 *
 * A document with no title is dropped.
 */
internal fun parseOpenLibrary(body: String): NoteLookup =
    runCatching {
        json.decodeFromString(SearchResponse.serializer(), body)
            .docs
            .mapNotNull { doc ->
                val title = doc.title?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val person = doc.authorName.firstOrNull()
                // Secondary line: the first author and the first publication year.
                val detail = listOf(person, doc.firstPublishYear?.toString())
                    .filterNotNull().joinToString("").ifBlank { null }
                // The work key, without its "/works/" prefix, identifies the book.
                NoteSuggestion(
                    label = noteLabel(title, person),
                    detail = detail,
                    ref = doc.key?.let { "openlibrary:${it.removePrefix("/works/")}" },
                )
            }
    }.fold(onSuccess = { NoteLookup.Answered(it) }, onFailure = { NoteLookup.Unavailable })

/** Search Open Library for books matching [query]. */
internal suspend fun searchOpenLibrary(query: String): NoteLookup = withContext(Dispatchers.IO) {
    try {
        val url = URL(
            "$endpoint?limit=6&fields=key,title,author_name,first_publish_year" +
                "&q=${URLEncoder.encode(query, "UTF-8")}",
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext NoteLookup.Unavailable
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            parseOpenLibrary(body)
        } finally {
            connection.disconnect()
        }
    } catch (e: Throwable) {
        // Any failure, Errors included, reports the lookup as unavailable
        // instead of crashing.
        NoteLookup.Unavailable
    }
}
