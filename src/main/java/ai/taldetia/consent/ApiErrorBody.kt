/*
 * Serializable error body whose code and error fields default to null when absent.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val code: String? = null,
    val error: String? = null,
)
