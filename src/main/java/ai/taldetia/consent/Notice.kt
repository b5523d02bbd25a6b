/*
 * Serializable, versioned notice for one organization, whose itemized entries and keyed content
 * default to empty when absent.
 */
package ai.taldetia.consent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Notice(
    @SerialName("_id") val id: String,
    val organizationId: String,
    val version: Int,
    val itemized: List<NoticeItem> = emptyList(),
    val content: Map<String, NoticeContent> = emptyMap(),
    val status: String
)
