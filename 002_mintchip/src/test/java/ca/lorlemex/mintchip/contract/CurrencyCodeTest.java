package ca.lorlemex.mintchip.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CurrencyCodeTest {

    @Test
    public void aCodeReadFromTheChipEqualsItsConstant() {
        assertEquals(CurrencyCode.CAD, new CurrencyCode(1));
        assertNotEquals(CurrencyCode.USD, new CurrencyCode(1));
    }

    @Test
    public void refusesACodeOutsideZeroToEight() {
        assertThrows(IllegalArgumentException.class, () -> new CurrencyCode(9));
    }
}
