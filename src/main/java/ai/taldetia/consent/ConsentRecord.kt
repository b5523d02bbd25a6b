/*
 * Pairs a purpose string with an optional withdrawal time, null by default.
 */
package ai.taldetia.consent

public data class ConsentRecord(
    val purpose: String,
    val withdrawnAt: Long? = null,
)
