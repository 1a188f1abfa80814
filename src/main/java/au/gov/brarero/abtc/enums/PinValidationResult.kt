package au.gov.brarero.abtc.enums

/**
 * enum class to handle validation result of PIN pair.
 *
 *  VALID : Input validation is successful
 *  NONMATCHING : Input PINs do not match
 *  INVALID : Input PINs or other fields are invalid
 *
 */
enum class PinValidationResult {
    VALID, NONMATCHING, INVALID
}
