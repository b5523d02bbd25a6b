/*
 * Plain value class pairing an error code string with its doc string.
 */
package ai.taldetia.consent

data class ErrorCatalogEntry(val code: String, val doc: String)
