/*
 * Checks that a CurrencyCode built from a raw chip value equals the matching constant, in equals
 * and in hashing, and that a value outside the allowed range is refused.
 */
package ca.lorlemex.mintchip.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CurrencyCodeTest {

    @Test
    public void aCodeReadFromTheChipEqualsItsConstant() {
        assertEquals(CurrencyCode.CAD, new CurrencyCode(1));
        assertNotEquals(CurrencyCode.USD, new CurrencyCode(1));
        // The HashSet lookup succeeds only if hashCode agrees with equals for codes built
        // separately.
        assertTrue(new HashSet<>(List.of(CurrencyCode.CAD)).contains(new CurrencyCode(1)));
    }

    @Test
    public void refusesACodeOutsideZeroToEight() {
        assertThrows(IllegalArgumentException.class, () -> new CurrencyCode(9));
    }
}
