package dev.jocelyn.oneline.slices.books

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a result missing any of these keys still decodes.
 */
@Serializable
internal data class Doc(
    val key: String? = null,
    val title: String? = null,

    @SerialName("author_name")
    val authorName: List<String> = emptyList(),

    @SerialName("first_publish_year")
    val firstPublishYear: Int? = null,
)
