// Stand-in for the Firebase Remote Config client. Its "server" is a local JSON file (an object of
// parameter name -> string value) named by the system property abtc.remoteconfig.file.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfigSettings {
    var minimumFetchIntervalInSeconds: Long = 43200
}

class FirebaseRemoteConfig internal constructor() {

    @Volatile
    private var active: Map<String, String> = emptyMap()

    /** Accepted; there is no server to throttle, so every fetch reads the file. */
    @Suppress("UNUSED_PARAMETER")
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult<Void>(null)

    /**
     * Reads the file and activates its values: true when they differ from those active before. No
     * property, an unreadable file or one that is not a JSON object fails the task and leaves
     * nothing active (so one test's values never show in another's).
     */
    fun fetchAndActivate(): Task<Boolean> = try {
        val path = System.getProperty(FILE_PROPERTY) ?: throw IllegalStateException("$FILE_PROPERTY is not set")
        val json = JSONObject(File(path).readText())
        val fetched = json.keys().asSequence().associateWith { json.getString(it) }
        val changed = fetched != active
        active = fetched
        Tasks.forResult(changed)
    } catch (e: Exception) {
        active = emptyMap()
        Tasks.forException(e)
    }

    /** The active value of [key], or "" when it has none. */
    fun getString(key: String): String = active[key] ?: ""

    companion object {
        const val FILE_PROPERTY = "abtc.remoteconfig.file"
    }
}
