/*
 * Serializable wrapper for a list of Notice; a missing list decodes as empty.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class NoticesResponse(val notices: List<Notice> = emptyList())
