/*
 * Serializable purpose and personal-data description, both required, so decoding fails without
 * either.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class NoticeItem(
	val purpose: String,
	val personalDataDescription: String
)
