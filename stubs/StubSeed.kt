// A stand-in for the consent server, for running the library here: the data it loads at start.
package ai.taldetia.consent.stubs

import ai.taldetia.consent.Notice
import ai.taldetia.consent.OrgSummary
import kotlinx.serialization.Serializable

/**
 * The stand-in's seed, read from stubs/seed.json: organizations, notices, banner entries, API keys
 * (key to organization id) and consents given earlier under an anonymous id.
 */
@Serializable
data class StubSeed(
    val organizations: List<OrgSummary> = emptyList(),
    val notices: List<Notice> = emptyList(),
    val banners: List<Banner> = emptyList(),
    val apiKeys: Map<String, String> = emptyMap(),
    val anonymousConsents: List<AnonymousConsent> = emptyList(),
) {
    /** The notices a banner shows for an organization, for one domain or app or for neither. */
    @Serializable
    data class Banner(
        val organizationId: String,
        val domain: String? = null,
        val appId: String? = null,
        val noticeIds: List<String> = emptyList(),
    )

    /** A consent recorded under an anonymous id, at the notice version then current. */
    @Serializable
    data class AnonymousConsent(
        val anonymousId: String,
        val organizationId: String,
        val noticeId: String,
        val noticeVersion: Int,
        val purpose: String,
        val dataTypes: List<String> = emptyList(),
        val givenAt: Long,
    )
}
