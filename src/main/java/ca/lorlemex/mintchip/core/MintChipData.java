/*
 * Byte widths of the fields in raw MintChip data, plus value limits: MAX_AMOUNT 0xFFFFFF
 * (16777215) is the largest value a 3-byte amount holds, and MAX_LOG_COUNT 0xFFFF is the largest
 * that fits in two bytes.
 */
package ca.lorlemex.mintchip.core;

public final class MintChipData {

    public static final int SIZE_MINTCHIP_ID         = 8;
    public static final int SIZE_MINTCHIP_VERSION    = 1;
    public static final int SIZE_CURRENCY_CODE       = 1;
    public static final int SIZE_AMOUNT              = 3;
    public static final int SIZE_CHALLENGE           = 4;
    public static final int SIZE_TIMESTAMP           = 3;
    public static final int SIZE_BOOLEAN             = 1;
    public static final int SIZE_TAC                 = 24;
    public static final int SIZE_CHIP_INFO           = 27;
    public static final int MAX_LOG_COUNT            = 0xFFFF;
    public static final int MAX_AMOUNT               = 0xFFFFFF;
}
