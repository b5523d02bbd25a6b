/*
 * JSON body for creating a DSR request; details defaults to null.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
public data class CreateDsrRequestBody(
    val organizationId: String,
    val type: String,
    val details: String? = null,
)
