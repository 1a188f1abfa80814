/*
 * Maps card status labels to four statuses and back, ignoring case, and formats labels for
 * display.
 */
package au.gov.brarero.abtc.enums

import java.util.Locale

enum class APECCardStatus {
    FINAL, INTERIM, EXPIRED, CANCELLED;

    companion object {
        private val statusMap = mapOf(
            Pair("active complete", FINAL),
            Pair("active interim", INTERIM),
            Pair("expired", EXPIRED),
            Pair("cancelled", CANCELLED)
        )

        /**
         * Lowercases with the English locale so any casing matches, and a label not in the map
         * gives null.
         */
        fun getStatusForLabel(label: String): APECCardStatus? = statusMap[label.toLowerCase(Locale.ENGLISH)]

        fun getFormattedStatusForLabel(label: String): String {
            val status = getStatusForLabel(label)
            // The label "active interim" becomes "Interim"; an unknown label is shown as it came.
            return status?.toString()?.toLowerCase()?.capitalize() ?: label
        }

        /**
         * Reverse lookup over the map, where INTERIM gives "active interim".
         */
        fun getLabelForStatus(status: APECCardStatus) = statusMap.filterValues { it == status }.keys.firstOrNull()
    }
}
