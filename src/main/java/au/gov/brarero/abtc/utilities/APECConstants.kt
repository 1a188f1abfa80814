/*
 * Holds app-wide constant values in one object: a Tink AEAD key template, numeric limits, text for
 * matching, and enums whose tagValue strings carry the actual values.
 */
package au.gov.brarero.abtc.utilities

import com.google.crypto.tink.aead.AeadKeyTemplates
import com.google.crypto.tink.proto.KeyTemplate

/**
 * Hold a number of APEC-wide constants here for reference
 */
object APECConstants {
  /**
   * This is Tink's ChaCha20-Poly1305 AEAD template, so a keyset generated from it encrypts and
   * authenticates with that cipher.
   */
  val ENCRYPTION_KEY_TEMPLATE: KeyTemplate = AeadKeyTemplates.CHACHA20_POLY1305
  val NOT_FOUND_COMPARISON_TEXT= "status code 412"
  const val MAXIMUM_OFFLINE_NUMBER_OF_DAYS= 28L
  const val CARD_RETRIEVAL_PATH = "admincardforholder"
  const val EXPIRY_RANGE_DAYS = 90L
  const val MAX_LOGIN_TRIES = 3
  const val LATEST_NOTIFICATION_VERSION = 1

  const val MRZ_FILLER_CHARACTER = "<"

  enum class HelpPageTypeTag(val tagValue:String) {
    CONDITIONS("conditions"),
    FAQS("faqs")
  }

  enum class FAQItemKeys(val tagValue: String) {
    FINDAPPLICATIONID("Can\u2019t find your application ID?")
  }

  /**
   * Each tagValue differs from its entry's name, for example USER_PIN and "userPin", so the
   * string, not the enum name, is the value to keep stable.
   */
  enum class DataStorageKey(val tagValue:String) {
    USER_PIN("userPin"),
    USER_CARD("userCard"),
    CARD_PHOTO("cardPhotoAsString"),
    CARD_SIGNATURE("cardSignatureAsString"),
    PIN_ATTEMPT_COUNT("pinAttemptCount"),
    SHARED_PREFERENCES_ID("APEC_Preferences"),
    KEYSET_NAME("APEC_Keyset"),
    MASTER_KEY_URI("APEC_Master_Key"),
    ECONOMY_WARNING_DIALOG("economy_warning_dialog"),
    LAST_VIEWED_NOTIFICATION_VERSION("viewed_notification_version")
  }
}
