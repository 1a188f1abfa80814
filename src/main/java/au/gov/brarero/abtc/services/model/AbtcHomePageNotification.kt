package au.gov.brarero.abtc.services.model

/**
 * Data class for customer notifications from Firebase Remote Notification messages.
 */

data class AbtcHomePageNotification(
    val title: String? = null,
    val message: String,
    val htmlFormat: Boolean)
