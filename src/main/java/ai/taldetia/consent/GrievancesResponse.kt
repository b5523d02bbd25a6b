package ai.taldetia.consent

import kotlinx.serialization.Serializable

/** Envelope for a list of grievances. */
@Serializable
data class GrievancesResponse(
    val grievances: List<Grievance> = emptyList(),
)
