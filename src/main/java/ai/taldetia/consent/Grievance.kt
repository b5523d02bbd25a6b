package ai.taldetia.consent

import kotlinx.serialization.Serializable

/** A single grievance record. */
@Serializable
data class Grievance(
    val grievanceId: String,
    val subject: String,
    val description: String,
    val status: String,
    val dueAt: Long,
    val respondedAt: Long? = null,
    val response: String? = null,
)
