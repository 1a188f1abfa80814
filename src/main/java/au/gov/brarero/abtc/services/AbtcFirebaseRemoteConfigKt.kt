@file:JvmName("AbtcFirebaseRemoteConfigKt")

package au.gov.brarero.abtc.services

/**
 * Files to store shared preferences for keys from Firebase Remote Config.
 */

const val REMOTE_CONFIG_FAQ_PREFS: String = "remote_config_faqs"
/**
 * Preference file names; renaming them orphans values already stored under the old names.
 */
const val REMOTE_CONFIG_NOTIFICATIONS_PREFS: String = "remote_config_notifications"
