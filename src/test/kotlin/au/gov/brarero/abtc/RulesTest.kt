/*
 * Checks two lookup rules under Robolectric, which lets the string resources be resolved. Error
 * texts map by their content to a string resource id, and unmatched text falls back to
 * unexpected_error. HTTP status codes map to message ids by value. Card-status labels map to enum
 * values whatever their case, and an unknown label gives null.
 */
package au.gov.brarero.abtc

import au.gov.brarero.abtc.enums.APECCardStatus
import au.gov.brarero.abtc.utilities.APECErrorMessageLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun errorsAndStatusCodesGetFriendlyMessages() {
        fun forError(text: String) = APECErrorMessageLookup.getFriendlyMessageForError(text)
        // Both a SocketException and a ConnectException map by their content, and "Failed to
        // connect" maps to the same id as "Connection refused".
        assertEquals(R.string.connection_interrupted, forError("java.net.SocketException: software caused connection abort"))
        assertEquals(R.string.connection_failed, forError("Failed to connect to /10.0.0.1:443"))
        assertEquals(R.string.host_unreachable, forError("No route to host"))
        assertEquals(R.string.incomplete_image, forError("Incomplete image download"))
        assertEquals(R.string.unparseable_data, forError("Received unparseable data"))
        assertEquals(R.string.connection_failed, forError("java.net.ConnectException: Connection refused"))
        assertEquals(R.string.unexpected_error, forError("Handshake failed"))

        // 401 and 403 share access_forbidden; 404 and 429 each have their own id; 400 and 499 both
        // give invalid_request; 500 and 599 both give server_error; and 302 and 600 fall to
        // http_failure_with_code.
        val codes = listOf(401, 403, 404, 429, 400, 499, 500, 599, 302, 600)
            .map { APECErrorMessageLookup.getFriendlyMessageForStatusCode(it) }
        assertEquals(listOf(R.string.access_forbidden, R.string.access_forbidden, R.string.server_not_found,
            R.string.server_busy, R.string.invalid_request, R.string.invalid_request, R.string.server_error,
            R.string.server_error, R.string.http_failure_with_code, R.string.http_failure_with_code), codes)
        val app = RuntimeEnvironment.getApplication()
        // The format string puts the code into the text, so 302 gives "(code 302)".
        assertEquals("The card service gave an unexpected answer (code 302).",
            String.format(app.getString(R.string.http_failure_with_code), 302))
    }

    @Test
    fun cardStatusLabelsMapIgnoringCase() {
        assertEquals(APECCardStatus.FINAL, APECCardStatus.getStatusForLabel("Active Complete"))
        assertEquals(APECCardStatus.INTERIM, APECCardStatus.getStatusForLabel("ACTIVE INTERIM"))
        assertEquals(APECCardStatus.EXPIRED, APECCardStatus.getStatusForLabel("expired"))
        assertEquals(APECCardStatus.CANCELLED, APECCardStatus.getStatusForLabel("Cancelled"))
        assertNull(APECCardStatus.getStatusForLabel("Suspended"))
        // The formatted form of the interim label is the single word "Interim", and a status maps
        // back to its lower-case label.
        assertEquals("Interim", APECCardStatus.getFormattedStatusForLabel("active interim"))
        assertEquals("active complete", APECCardStatus.getLabelForStatus(APECCardStatus.FINAL))
    }
}
