package au.gov.brarero.abtc.data.models.internal

/**
 * Data class to map against APEC's API error JSON body
 */
data class APECAPIErrorContainer(val errors: ArrayList<APECAPIError>?)
