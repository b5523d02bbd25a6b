/*
 * JSON body for filing a grievance; all three fields are required.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
public data class CreateGrievanceRequestBody(
    val organizationId: String,
    val subject: String,
    val description: String,
)
