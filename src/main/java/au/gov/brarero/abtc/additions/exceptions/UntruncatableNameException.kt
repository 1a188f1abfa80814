package au.gov.brarero.abtc.additions.exceptions

/** Exception thrown when a name is encountered that cannot be sufficiently truncated.  */
class UntruncatableNameException(message: String) : Exception(message)
