/*
 * Holds one nominee's name, contact, id and status as a serializable record.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class Nomination(
    val nominationId: String,
    val nomineeName: String,
    val nomineeContact: String,
    val status: String
)
