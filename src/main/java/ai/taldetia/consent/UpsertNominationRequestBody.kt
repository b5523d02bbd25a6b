/*
 * Serializable request body carrying a nominee's name and contact.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is missing.
 */
@Serializable
data class UpsertNominationRequestBody(
    val nomineeName: String,
    val nomineeContact: String,
)
