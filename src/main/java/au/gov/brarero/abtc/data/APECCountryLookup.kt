package au.gov.brarero.abtc.data

/**
 * Look-up of country names by ISO country code for APEC
 */
object APECCountryLookup {

    /**
     * Return a country name for a specified ISO country code
     *
     * @param countryCode   The country ISO code to look-up
     *
     * @return A country name for the specified ISO country code
     */
    fun getCountryForCode(countryCode: String): String {
        // Matching is exact and case-sensitive, so "aus" or " AUS" falls through to "(Invalid
        // code)" rather than throwing; an unknown or empty code gives the same placeholder.
        when (countryCode) {
            "AUS" -> return "Australia"
            "BRN" -> return "Brunei Darussalam"
            "CAN" -> return "Canada"
            "CHL" -> return "Chile"
            "CHN" -> return "China"
            "HKG" -> return "Hong Kong, China"
            "IDN" -> return "Indonesia"
            "JPN" -> return "Japan"
            "KOR" -> return "Republic of Korea"
            "MEX" -> return "Mexico"
            "MYS" -> return "Malaysia"
            "NZL" -> return "New Zealand"
            "PER" -> return "Peru"
            "PHL" -> return "Philippines"
            "PNG" -> return "Papua New Guinea"
            "RUS" -> return "Russia"
            "SGP" -> return "Republic of Singapore"
            "TWN" -> return "Chinese Taipei"
            "THA" -> return "Thailand"
            "USA" -> return "United States"
            "VNM" -> return "Vietnam"
            else  -> return "(Invalid code)"
        }
    }
}
