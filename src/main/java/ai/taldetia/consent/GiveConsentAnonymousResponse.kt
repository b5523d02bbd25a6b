package ai.taldetia.consent

import kotlinx.serialization.Serializable

/**
 * Response to an anonymous consent grant.
 */
@Serializable
public data class GiveConsentAnonymousResponse(
    /** Identifier of the recorded consent. */
    public val consentId: String,
    /** Purpose the consent was given for. */
    public val purpose: String,
    /** Defaults to an empty list when omitted. */
    public val dataTypes: List<String> = emptyList(),
    /** Time the consent was given. */
    public val givenAt: Long,
)
