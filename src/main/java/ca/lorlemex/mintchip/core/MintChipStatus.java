package ca.lorlemex.mintchip.core;

import ca.lorlemex.mintchip.contract.IMintChipStatus;

import java.io.IOException;

/**
 * Reads the status fields of the same 27-byte record that MintChipInfo parses, so the length check
 * uses SIZE_CHIP_INFO.
 */
final class MintChipStatus implements IMintChipStatus {

    private int mBalance;
    private int mCreditLogCount;
    private int mDebitLogCount;
    private int mCreditLogCountRemaining;
    private int mDebitLogCountRemaining;
    private int mMaxCreditAllowed;
    private int mMaxDebitAllowed;

    /**
     * MintChipStatus supplies an object that implements IMintChipStatus methods.
     * This class is declared package private.
     *
     * @param rawData
     * @throws IOException
     */
    MintChipStatus(byte[] rawData) throws IOException {
        if (rawData == null) {
            throw new IllegalArgumentException("rawData cannot be null.");
        }
        if (rawData.length != MintChipData.SIZE_CHIP_INFO) {
            StringBuffer stringBuffer = new StringBuffer("MintChip status data length must be equal to ");
            stringBuffer.append(String.valueOf(MintChipData.SIZE_CHIP_INFO));

            throw new IOException(stringBuffer.toString());
        }
        // The id and currency code are skipped, so fields start at 9. The layout is balance 9-11,
        // credit count 12-13, debit count 14-15, credit remaining 16-17, debit remaining 18-19,
        // max credit 20-22 and max debit 23-25. Byte 26 holds the version.
        int start = MintChipData.SIZE_MINTCHIP_ID + MintChipData.SIZE_CURRENCY_CODE;

        // Retrieving the balance
        mBalance = Converter.getInstance().to3ByteInt(rawData, start);
        start += MintChipData.SIZE_AMOUNT;

        // Retrieving the number of saved credit payments
        mCreditLogCount = Converter.getInstance().to2ByteInt(rawData, start);
        start += MintChipStatus.SIZE_OF_SHORT;

        // Retrieving the number of saved debit payments
        mDebitLogCount = Converter.getInstance().to2ByteInt(rawData, start);
        start += MintChipStatus.SIZE_OF_SHORT;

        // Retrieving the remaining number of credit payments lets to be saved in the history log
        mCreditLogCountRemaining = Converter.getInstance().to2ByteInt(rawData, start);
        start += MintChipStatus.SIZE_OF_SHORT;

        // Retrieving the remaining number of debit payments lets to be saved in the history log
        mDebitLogCountRemaining = Converter.getInstance().to2ByteInt(rawData, start);
        start += MintChipStatus.SIZE_OF_SHORT;

        // Retrieving the max amount to be accepted as credit
        mMaxCreditAllowed = Converter.getInstance().to3ByteInt(rawData, start);
        start += MintChipData.SIZE_AMOUNT;

        // Retrieving the max amount to be accepted as debit
        mMaxDebitAllowed = Converter.getInstance().to3ByteInt(rawData, start);
    }

    public int getBalance() {
        return mBalance;
    }

    public int getCreditLogCountRemaining() {
        return mCreditLogCountRemaining;
    }

    public int getCreditLogCount() {
        return mCreditLogCount;
    }

    public int getDebitLogCountRemaining() {
        return mDebitLogCountRemaining;
    }

    public int getDebitLogCount() {
        return mDebitLogCount;
    }

    public int getMaxCreditAllowed() {
        return mMaxCreditAllowed;
    }

    public int getMaxDebitAllowed() {
        return mMaxDebitAllowed;
    }

    /**
     * Width of each 2-byte log count field.
     */
    private static final int SIZE_OF_SHORT = 2;
}
