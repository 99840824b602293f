package dev.jocelyn.oneline.slices.books

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The part of Open Library's `/search.json` response that is mapped onto
 * suggestions; other fields are ignored.
 */
@Serializable
internal data class SearchResponse(val docs: List<Doc> = emptyList())

/**
 * A single Open Library search document. Every field may be missing, and the
 * picker makes do with whatever arrived.
 */
@Serializable
internal data class Doc(
    val title: String? = null,

    @SerialName("author_name")
    val authorName: List<String> = emptyList(),

    @SerialName("first_publish_year")
    val firstPublishYear: Int? = null,

    /** A stable work identity, e.g. `/works/OL14342395W`. */
    val key: String? = null,
)
