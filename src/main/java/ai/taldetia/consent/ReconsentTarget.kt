package ai.taldetia.consent

import kotlinx.serialization.Serializable

/**
 * @property noticeId ID of the consent notice.
 * @property purpose  Purpose text of the notice.
 */
@Serializable
data class ReconsentTarget(
    val noticeId: String,
    val purpose: String,
)
