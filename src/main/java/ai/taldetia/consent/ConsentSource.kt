/*
 * Ties each of four consent sources to a wire string, which fromWireValue matches exactly.
 */
package ai.taldetia.consent

public enum class ConsentSource(
    public val wireValue: String,
) {
    BROKERED("brokered"),
    DIRECT("direct"),
    ANONYMOUS("anonymous"),
    LINKED("linked"),
    ;

    internal companion object {
        /**
         * An unmatched string throws IllegalArgumentException instead of returning null.
         */
        fun fromWireValue(value: String) =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("Unknown consent source: $value")
    }
}
