package ai.taldetia.consent

import kotlinx.serialization.Serializable

/**
 * The consent banner's config: the notices the banner shows for the domain or app asked for.
 */
@Serializable
data class BannerConfigResponse(
    val organizationId: String,
    val notices: List<Notice> = emptyList(),
)
