package ai.taldetia.consent

/**
 * The fields of one consent event that [canonicalizeAuditEvent] joins and [computeAuditHash]
 * signs. A null [source] is canonicalized as the literal "null".
 */
public data class AuditHashInput(
    val organizationId: String,
    val noticeId: String,
    val noticeVersion: Int,
    val purpose: String,
    val dataTypes: List<String>,
    val givenAt: Long,
    val source: ConsentSource? = null,
)
