package au.gov.brarero.abtc.data.models.internal

/**
 * Data class to map against APEC's API error JSON body
 */
data class APECAPIError(val code: String?, val detail: String?, val id: String?)
