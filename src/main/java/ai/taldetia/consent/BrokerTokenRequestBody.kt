package ai.taldetia.consent

import kotlinx.serialization.Serializable

/**
 * Wire request for the broker-token call: the end user's id in the caller's own system.
 */
@Serializable
data class BrokerTokenRequestBody(
    val externalId: String,
)
