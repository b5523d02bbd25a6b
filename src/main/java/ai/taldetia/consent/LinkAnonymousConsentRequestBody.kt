package ai.taldetia.consent

import kotlinx.serialization.Serializable

/**
 * Serialized by kotlinx.serialization into a body with one anonymousId field.
 */
@Serializable
internal data class LinkAnonymousConsentRequestBody(
    val anonymousId: String,
)
