package ai.taldetia.consent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 12: the canonical form and its HMAC-SHA256, checked against values from openssl. */
class AuditHashTest {
    /**
     * The data types are out of order on purpose, to show that the canonical form sorts them.
     */
    private val input = AuditHashInput("org-1", "notice-1", 3, "analytics", listOf("phone", "email"), 1700000000000, null)

    @Test
    fun `canonical form sorts data types, writes a null source as null and is signed with HMAC-SHA256`() {
        assertEquals("org-1|notice-1|3|analytics|email,phone|1700000000000|null", canonicalizeAuditEvent(input))
        // printf '%s' 'org-1|notice-1|3|analytics|email,phone|1700000000000|null' | openssl dgst -sha256 -hmac k3y
        assertEquals("b25d00f1ccdfdbc66d93db1789c594498e7606f67bd0b5aabb83504adf43d634", computeAuditHash(input, "k3y"))
        // The same input with a source gives another hash, so the source is part of what is
        // signed.
        assertEquals(
            "a44978f5875dc1bdee86551bf170e209cd31853f6dcb1e1b8dcd5bf6e4e51b53",
            computeAuditHash(input.copy(source = ConsentSource.ANONYMOUS), "k3y"),
        )
    }
}
