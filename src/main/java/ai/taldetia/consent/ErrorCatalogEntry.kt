package ai.taldetia.consent

data class ErrorCatalogEntry(val code: String, val description: String)
