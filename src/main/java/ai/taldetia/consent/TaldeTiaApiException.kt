package ai.taldetia.consent

/** Error returned by the API. [typedCode] is null when [code] is not a known [ApiErrorCode]. */
public class TaldeTiaApiException(
    val code: String,
    message: String,
    val status: Int,
) : Exception(message) {
    /**
     * Recomputed on each access from code, so it always reflects code and never throws for unknown
     * values.
     */
    public val typedCode: ApiErrorCode? get() = ApiErrorCode.fromWireValue(code)
}
