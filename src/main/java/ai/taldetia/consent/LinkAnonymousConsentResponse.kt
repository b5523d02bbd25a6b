package ai.taldetia.consent

import kotlinx.serialization.Serializable

/**
 * Wire response from the anonymous-consent link call.
 */
@Serializable
data class LinkAnonymousConsentResponse(
    val linkedCount: Int,
    val needsReconsent: List<ReconsentTarget> = emptyList(),
)
