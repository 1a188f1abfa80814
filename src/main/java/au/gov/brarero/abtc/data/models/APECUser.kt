/*
 * Carries an email, passport number, birth date and application ID, all as strings.
 */
package au.gov.brarero.abtc.data.models

data class APECUser(val email: String, val passportNumber: String, val dateOfBirth: String, val applicationId: String)
