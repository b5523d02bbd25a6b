/*
 * Serializable list of DsrRequest; an absent requests field decodes as an empty list.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class DsrRequestsResponse(
    val requests: List<DsrRequest> = emptyList()
)
