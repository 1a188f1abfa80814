/*
 * Computes check digits for MRZ fields. Each character is mapped to a value (digits as themselves,
 * A–Z as 10–35, the chevron as 0) and multiplied by the repeating weights 7, 3, 1, and the sum is
 * taken modulo 10. checksum can also restrict which kinds of character it accepts when given an
 * MRZCharacterSet, throwing InvalidChecksumCharacterException for any character the set doesn't
 * allow.
 */
package au.gov.brarero.abtc.utilities

import au.gov.brarero.abtc.additions.exceptions.InvalidChecksumCharacterException
import java.util.Locale

class MRZCalculator {

    companion object {

        /**
         * The weights cycle by character position: the first, fourth and seventh characters use 7,
         * and so on.
         */
        val checksumWeights = arrayOf(7, 3, 1)

        val chevronCharacter: Char = MRZCharacterSet.CHEVRON.value[0]

        val alphaCharacters = MRZCharacterSet.ALPHA.value

        /**
         * Maps one character without throwing; lower-case letters, which aren't in ALPHA, and any
         * other unlisted character give 0, the same as the chevron.
         */
        fun checksumValue(forCharacter: Char): Int = when {
            forCharacter.isDigit() -> {
                Character.getNumericValue(forCharacter)
            }
            forCharacter == chevronCharacter -> 0
            alphaCharacters.contains(forCharacter) -> alphaCharacters.indexOfFirst { it == forCharacter } + 10
            else -> 0
        }

        /**
         * With no set, every kind of character is allowed. Example: "AB<1" gives A=10×7=70,
         * B=11×3=33, <=0×1 and 1×7=7, a total of 110, so the result is 0.
         */
        fun checksum(fromString: String, allowedCharacterSet: MRZCharacterSet? = null): Int {

            val allowsChevron = allowedCharacterSet?.allowsChevron ?: true
            val allowsNumeric = allowedCharacterSet?.allowsNumeric ?: true
            val allowsAlpha = allowedCharacterSet?.allowsAlpha ?: true

            // Lower-case letters are upper-cased first so they get letter values rather than
            // failing; Locale.ENGLISH keeps i as I under locales such as Turkish.
            val upperCased = fromString.toUpperCase(Locale.ENGLISH)

            var checkSumTotal = 0

            var checksumIndex = 0

            upperCased.forEach {

                val characterValue = when {
                    it.isDigit() -> {
                        if (allowsNumeric) {
                            Character.getNumericValue(it)
                        } else  throw InvalidChecksumCharacterException("Checksum failed: numeric characters are not allowed in character set")
                    }
                    //Character is chevron value
                    it == chevronCharacter -> {
                        if (allowsChevron) {
                            0
                        } else throw InvalidChecksumCharacterException("Checksum failed: chevron characters are not allowed in character set")
                    }
                    else -> {
                        if (allowsAlpha) {
                            val charIndex = alphaCharacters.indexOfFirst { letter ->
                                letter == it
                            }
                            if (charIndex >= 0) {
                                charIndex + 10
                            } else throw InvalidChecksumCharacterException("Checksum failed: unrecognized character \"$it\" found")
                        } else throw InvalidChecksumCharacterException("Checksum failed: character \"$it\" is not allowed in character set")
                    }
                }

                // A zero value adds nothing either way; the index below still advances, so a
                // chevron or a 0 still uses up its weight.
                if (characterValue > 0) {
                    checkSumTotal += characterValue * checksumWeights[checksumIndex]
                }

                checksumIndex++

                if (checksumIndex >= checksumWeights.size) {
                    checksumIndex = 0
                }

            }

            // The result is always 0–9 because every term added is non-negative.
            return checkSumTotal % 10
        }
    }


}
