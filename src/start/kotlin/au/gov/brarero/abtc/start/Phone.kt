package au.gov.brarero.abtc.start

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.cardservice.CardServiceStandIn
import stubs.keystore.AndroidKeyStoreProvider
import java.nio.file.Paths

/**
 * What a phone gives the app and Robolectric does not: the hardware keystore (stand-in from
 * stubs/), a network with a transport, and the card service (stand-in from stubs/, reached through
 * the abtc.cardservice.url setting).
 */
object Phone {
    const val HOLDERS_FILE = "stubs/card-service/holders.json"
    const val REMOTE_CONFIG_FILE = "stubs/firebase-remote-config/sample-remote-config.json"

    val cardService: CardServiceStandIn by lazy {
        CardServiceStandIn.start(Paths.get(HOLDERS_FILE)).also {
            System.setProperty("abtc.cardservice.url", it.cardUrl())
        }
    }

    /** Installs the keystore, starts the card service and connects Wi-Fi. */
    fun setUp() {
        AndroidKeyStoreProvider.install()
        cardService
        setOnline(true)
    }

    /** Connects Wi-Fi, or leaves the active network with no transport (offline, as the app checks). */
    fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}
