/*
 * Maps failures to Android string resource IDs for messages shown to users. One method matches
 * substrings of an error message, and the other matches an HTTP status code.
 */
package au.gov.brarero.abtc.utilities

import au.gov.brarero.abtc.R

object APECErrorMessageLookup {
    /**
     * Branches are tried from top to bottom and matching ignores case, so "CONNECTION REFUSED"
     * still gives connection_failed. Text that matches no branch gives unexpected_error.
     */
    fun getFriendlyMessageForError(receivedMessage:String):Int {
      return when {
        receivedMessage.contains("Software caused connection abort", true)
            || receivedMessage.contains("unexpected end of stream", true) -> R.string.connection_interrupted
        receivedMessage.contains("Failed to connect to", true)
            || receivedMessage.contains("Unable to resolve host", true)
            || receivedMessage.contains("Network is unreachable", true)
            || receivedMessage.contains("Connection refused", true) -> R.string.connection_failed
        receivedMessage.contains("No route to host", true)
            || receivedMessage.contains("Host unreachable", true) -> R.string.host_unreachable
        receivedMessage.contains("Incomplete image download", true) -> R.string.incomplete_image
        receivedMessage.contains("Received unparseable data", true) -> R.string.unparseable_data
        else -> R.string.unexpected_error
      }

    }

    /**
     * 401 and 403 share one message. 404 and 429 are matched before the 400..499 range takes the
     * rest, so 418 gives invalid_request. Codes outside 400..599, such as 302, give
     * http_failure_with_code.
     */
    fun getFriendlyMessageForStatusCode(statusCode: Int):Int {
      return when (statusCode) {
        401,403 -> R.string.access_forbidden
        404 -> R.string.server_not_found
        429 -> R.string.server_busy
        in 400..499 -> R.string.invalid_request
        in 500..599 -> R.string.server_error
        else -> R.string.http_failure_with_code
      }
    }

}
