package au.gov.brarero.abtc.enums

// Result of an API call
sealed class APIRequestResult {
    // Request was successful, data contains the result.
    data class Success(val data: Any) : APIRequestResult()
    // Could not find the object being requested
    data class NotFound(val message: String? = null, val exception: Exception? = null, val targetTag: String? = null) : APIRequestResult()
    // There was another error with the request, up to the caller to resolve the issue.
    data class Error(val message: String? = null, val code: Int? = null, val exception: Exception? = null, val targetTag: String? = null) : APIRequestResult()
}
