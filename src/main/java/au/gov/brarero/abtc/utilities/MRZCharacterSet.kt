/*
 * Names the groups of characters an MRZ field may hold, each with its string of characters and
 * three flags. MRZCalculator.checksum reads those flags to decide which characters to accept, and
 * characterSet maps a string back to the set whose value equals it.
 */
package au.gov.brarero.abtc.utilities

enum class MRZCharacterSet(val value: String) {
    CHEVRON("<"),
    ALPHA("ABCDEFGHIJKLMNOPQRSTUVWXYZ"),
    NUMERIC("01234567890"),
    ALPHA_CHEVRON(ALPHA.value + CHEVRON.value),
    NUMERIC_CHEVRON(NUMERIC.value + CHEVRON.value),
    ALPHA_NUMERIC(ALPHA.value + NUMERIC.value),
    /**
     * SEX allows the chevron and letters, so checksum takes M, F and <.
     */
    SEX("MF" + CHEVRON.value),
    ALL_ALLOWED(ALPHA_NUMERIC.value + CHEVRON.value);

    /**
     * Only the sets listed here allow the chevron.
     */
    val allowsChevron: Boolean
        get() = when (this) {
            // checksum reads only these flags, not value, so under SEX any letter A–Z is accepted,
            // not just M and F.
            CHEVRON, ALPHA_CHEVRON, NUMERIC_CHEVRON, SEX, ALL_ALLOWED -> true
            else -> false
        }

    val allowsNumeric: Boolean
        get() = when (this) {
            ALL_ALLOWED, NUMERIC, NUMERIC_CHEVRON, ALPHA_NUMERIC -> true
            else -> false
        }

    val allowsAlpha: Boolean
        get() = when (this) {
            ALL_ALLOWED, ALPHA, ALPHA_CHEVRON, ALPHA_NUMERIC, SEX -> true
            else -> false
        }

    companion object {
        /**
         * Matches the whole string exactly, so a single letter such as "A" or a reordered alphabet
         * gives null, as does null itself.
         */
        fun characterSet(from: String?): MRZCharacterSet? = when (from) {
            CHEVRON.value -> CHEVRON
            ALPHA.value -> ALPHA
            NUMERIC.value -> NUMERIC
            ALPHA_CHEVRON.value -> ALPHA_CHEVRON
            NUMERIC_CHEVRON.value -> NUMERIC_CHEVRON
            ALPHA_NUMERIC.value -> ALPHA_NUMERIC
            SEX.value -> SEX
            ALL_ALLOWED.value -> ALL_ALLOWED
            else -> null
        }
    }
}
