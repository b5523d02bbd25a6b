/*
 * Immutable value holding five request fields, one a list of strings, serializable through
 * kotlinx.serialization.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class GiveConsentAnonymousRequestBody(
    val organizationId: String,
    val noticeId: String,
    val purpose: String,
    val dataTypes: List<String>,
    val anonymousId: String,
)
