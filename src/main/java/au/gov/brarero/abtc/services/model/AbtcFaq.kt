package au.gov.brarero.abtc.services.model

/**
 * Data class for one FAQ entry from Firebase Remote Config or the bundled FAQ file; the body is
 * HTML.
 */

data class AbtcFaq(
    val title: String,
    val body: String)
