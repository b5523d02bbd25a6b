/*
 * Kotlinx-serializable value whose only field is the Boolean revoked flag.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class RevokeNominationResponse(
    val revoked: Boolean,
)
