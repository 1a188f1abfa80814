package au.gov.brarero.abtc

import au.gov.brarero.abtc.additions.exceptions.InvalidChecksumCharacterException
import au.gov.brarero.abtc.utilities.MRZCalculator.Companion.checksum
import au.gov.brarero.abtc.utilities.MRZCharacterSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** MRZ check digits against the worked examples of ICAO Doc 9303. */
class MrzTest {

    @Test
    fun checkDigitsFollowIcao9303AndRejectOtherCharacters() {
        assertEquals(6, checksum("L898902C3")) // document number
        assertEquals(2, checksum("740812")) // date of birth
        assertEquals(9, checksum("120415")) // date of expiry
        assertEquals(0, checksum("L898902C36" + "7408122" + "1204159" + "ZE184226B<<<<<1")) // composite
        assertEquals(6, checksum("l898902c3")) // lower case is read as upper case
        assertEquals(3, checksum("AB<", MRZCharacterSet.ALPHA_CHEVRON))
        assertEquals(6, checksum("L898902C3", MRZCharacterSet.ALPHA_NUMERIC))
        assertEquals(5, checksum("F", MRZCharacterSet.SEX))

        assertThrows(InvalidChecksumCharacterException::class.java) { checksum("A-1") }
        assertThrows(InvalidChecksumCharacterException::class.java) { checksum("AB1", MRZCharacterSet.ALPHA) }
        assertThrows(InvalidChecksumCharacterException::class.java) { checksum("12<", MRZCharacterSet.NUMERIC) }
    }
}
