package au.gov.brarero.abtc.data.models

import java.util.ArrayList

/**
 * @property cardNumber    The APEC card number
 * @property expiryDate    The APEC card expiry date
 * @property lastName      The last name of the APEC card holder
 * @property firstName     The first name of the APEC card holder
 * @property sex           The APEC card holder's sex
 * @property dateOfBirth   The APEC card holder's date of birth
 * @property passportNumber The APEC card holder's passport number
 * @property homeEconomy       The APEC card holder's home economy
 * @property clearedEconomies  The list of APEC economies the APEC card holder is cleared for
 * @property cardPhotoURL       The URL of the APEC card holder's photo
 * @property cardSignatureURL   The URL of the APEC card holder's signature
 * @property applicationID The APEC card holder's application ID
 * @property cardStatus    The APEC card holder's card status
 */
data class APECCard (
    val sex: String?,
    val lastName: String?,
    val firstName: String?,
    val cardNumber: String?,
    val cardStatus: String?,
    val expiryDate: String?,
    val dateOfBirth: String?,
    val homeEconomy: String?,
    val emailAddress: String?,
    val applicationID: String?,
    val passportNumber: String?,
    val clearedEconomies: ArrayList<APECEconomy>?,
    val cardPhotoURL: String?,
    val cardSignatureURL: String?,
    var updateDate: String?,
    var environment: String?
)
