/*
 * Serializable request with id, type and status; due time and details default to null.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class DsrRequest(
    val requestId: String,
    val type: String,
    val status: String,
    val dueAt: Long? = null,
    val requestDetails: String? = null
)
