package ai.taldetia.consent

import kotlinx.serialization.Serializable

/**
 * Wire response from the broker-token call; the client keeps [accessToken] for bearer calls.
 */
@Serializable
data class BrokerTokenResponse(
    val accessToken: String,
)
