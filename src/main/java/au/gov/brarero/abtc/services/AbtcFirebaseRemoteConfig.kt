/*
 * Holds the keys and preference file names for FAQ and notification content from Firebase Remote
 * Config. Creating an AbtcFirebaseRemoteConfig applies a minimum fetch interval to the shared
 * Remote Config instance.
 */
@file:JvmName("AbtcFirebaseRemoteConfigKt")

package au.gov.brarero.abtc.services

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

/**
 * Files to store shared preferences for keys from Firebase Remote Config.
 */

const val REMOTE_CONFIG_FAQ_PREFS: String = "remote_config_faqs"
const val REMOTE_CONFIG_NOTIFICATIONS_PREFS: String = "remote_config_notifications"

/**
 * Wrapper class for data framework and configuration.
 */

class AbtcFirebaseRemoteConfig {

    /**
     * Firebase.remoteConfig is the default app's singleton, so every wrapper shares the same
     * values and settings.
     */
    val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    val configSettings: FirebaseRemoteConfigSettings = remoteConfigSettings {
        // 10800 seconds is three hours; fetches within that window are served from the cache.
        minimumFetchIntervalInSeconds = 10800
    }

    init {
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    companion object {
        const val NOTIFICATION_KEY = "Notification_Messages"
        const val FAQ_KEY = "abtc_faqs"
    }
}
