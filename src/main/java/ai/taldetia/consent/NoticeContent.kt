/*
 * Serializable title and body pair, each optional, defaulting to null when absent.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class NoticeContent(
	val title: String? = null,
	val body: String? = null
)
