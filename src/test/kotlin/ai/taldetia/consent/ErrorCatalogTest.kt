/*
 * Checks that each ERROR_CATALOG entry has non-blank text and that ApiErrorCode mirrors the
 * catalog's codes one to one, in the same order.
 */
package ai.taldetia.consent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 13: the catalog, and the typed codes that stand for exactly its entries. */
class ErrorCatalogTest {
    @Test
    fun `every catalog code has its text and a typed code, and no typed code is outside the catalog`() {
        assertTrue(ERROR_CATALOG.all { it.doc.isNotBlank() })
        assertEquals(ERROR_CATALOG.map { it.code }, ApiErrorCode.entries.map { it.wireValue })
        assertEquals(ApiErrorCode.NOT_FOUND, ApiErrorCode.fromWireValue("NOT_FOUND"))
        // Lookup is case-sensitive, so a lowercase spelling gives null.
        assertNull(ApiErrorCode.fromWireValue("not_found"))
    }
}
