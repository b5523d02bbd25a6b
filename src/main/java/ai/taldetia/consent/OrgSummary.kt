/*
 * Holds three strings, orgId, name and slug, as a kotlinx-serializable value.
 */
package ai.taldetia.consent

import kotlinx.serialization.Serializable

@Serializable
data class OrgSummary(
    val orgId: String,
    val name: String,
    val slug: String,
)
