/*
 * Holds a fixed map from short codes to key strings, plus one API key.
 */
package au.gov.brarero.abtc.utilities

import kotlin.collections.mapOf

object APECKeys {
  val keyMap = mapOf(
      "E5" to "YOUR_E5_KEY",
      "E7" to "YOUR_E7_KEY",
      "E9" to "YOUR_E9_KEY"
  )

  val API_KEY = "YOUR_API_KEY"
}
