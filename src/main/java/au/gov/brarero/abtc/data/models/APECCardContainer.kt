/*
 * Wraps exactly one non-null APECCard under the field named data.
 */
package au.gov.brarero.abtc.data.models

data class APECCardContainer(
    val data: APECCard
)
