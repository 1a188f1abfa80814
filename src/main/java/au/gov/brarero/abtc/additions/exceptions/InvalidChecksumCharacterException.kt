package au.gov.brarero.abtc.additions.exceptions

/** Exception thrown when an invalid checksum character is encountered.  */
class InvalidChecksumCharacterException(message: String) : Exception(message)
