/*
 * Wraps one economy name string in a data class with value equality.
 */
package au.gov.brarero.abtc.data.models

data class APECEconomy(val economy: String)
