package ai.taldetia.consent

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Helper for the consent ledger audit-hash algorithm.
 *
 * Algorithm:
 *
 *   1. data_types = sorted, joined by ','.
 *   2. source     = wire value of [ConsentSource], or the literal "null"
 *                   when source is null.
 *   3. canonical  = "orgId|noticeId|noticeVersion|purpose|dataTypes|given_at|source"
 *   4. audit_hash = HMAC-SHA256(secretKey, canonical)
 *
 * The output is the full 64 hex chars (no truncation).
 */

private const val HMAC_ALGORITHM = "HmacSHA256"

/**
 * Canonicalize the fields of an AuditHashInput into the exact string the
 * HMAC is computed over.
 */
public fun canonicalizeAuditEvent(input: AuditHashInput): String {
    // Sorting makes the hash independent of the order data types were supplied in.
    val dataTypesSorted = input.dataTypes.sorted().joinToString(",")
    // A null source becomes the literal text "null", so it hashes the same as any source whose
    // wire value is "null".
    val sourceValue = input.source?.wireValue ?: "null"
    return listOf(
        input.organizationId,
        input.noticeId,
        input.noticeVersion.toString(),
        input.purpose,
        dataTypesSorted,
        input.givenAt.toString(),
        sourceValue,
    ).joinToString("|")
}

/**
 * Compute the hex audit_hash for an AuditHashInput under a given HMAC
 * secret.
 */
public fun computeAuditHash(input: AuditHashInput, secret: String): String {
    val canonical = canonicalizeAuditEvent(input)
    val mac = Mac.getInstance(HMAC_ALGORITHM)
    mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), HMAC_ALGORITHM))
    // HMAC-SHA256 always yields 32 bytes, giving 64 hex characters.
    val bytes = mac.doFinal(canonical.toByteArray(Charsets.UTF_8))
    return bytes.toHex()
}

private val HEX_CHARS = "0123456789abcdef".toCharArray()

private fun ByteArray.toHex(): String {
    // Two lowercase hex characters per byte, high nibble first.
    val out = CharArray(size * 2)
    for (i in indices) {
        // Masking with 0xFF undoes sign extension, so byte -1 gives 255 and hex "ff".
        val v = this[i].toInt() and 0xFF
        out[i * 2] = HEX_CHARS[v ushr 4]
        out[i * 2 + 1] = HEX_CHARS[v and 0x0F]
    }
    return String(out)
}
