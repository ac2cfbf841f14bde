/*
 * Turns one fixed-length raw log record into an entry holding payer id, payee id, amount,
 * challenge and transaction time. The constructor checks the array length, then moves a cursor
 * through the record and decodes each field with the shared Converter singleton. The getters only
 * return what the constructor stored.
 */
package ca.lorlemex.mintchip.core;

import ca.lorlemex.mintchip.contract.ILogEntry;
import ca.lorlemex.mintchip.contract.LogType;

import java.io.IOException;
import java.util.Calendar;

final class LogEntry implements ILogEntry {

    private int mAmount;
    private int mChallenge;
    private int mIndex;
    private LogType mLogType;
    private String mPayeeId;
    private String mPayerId;
    private Calendar mTransactionTime;

    /**
     * 8 + 8 + 4 + 3 + 1 + 3 = 27 bytes; the parsed fields fill exactly these 27 bytes, with the
     * timestamp in the last three.
     */
    static final int LOG_ENTRY_SIZE = (MintChipData.SIZE_MINTCHIP_ID * 2) + MintChipData.SIZE_CHALLENGE + MintChipData.SIZE_TIMESTAMP + MintChipData.SIZE_BOOLEAN + MintChipData.SIZE_AMOUNT;

    /**
     * A negative index and a null or wrong-length array are rejected before any read, so every
     * fixed offset below lies inside rawData; logType is stored without a check.
     */
    LogEntry(LogType logType, int index, byte[] rawData) throws IOException {
        if (index < 0) {
            throw new IllegalArgumentException("index is out of range");
        }
        if (rawData == null) {
            throw new IllegalArgumentException("rawData cannot be null");
        }
        if (rawData.length != LOG_ENTRY_SIZE) {
            StringBuffer stringBuffer = new StringBuffer("MintChip log entry data length must be equal to ");
            stringBuffer.append(String.valueOf(LOG_ENTRY_SIZE));

            throw new IOException(stringBuffer.toString());
        }
        mLogType = logType;
        mIndex = index;
        // Offsets within the 27-byte record: payer 0-7, payee 8-15, skipped status byte 16, amount
        // 17-19, challenge 20-23, timestamp 24-26.
        int start = 0;

        // Retrieving payer id (8 bytes long)
        mPayerId = Converter.getInstance().toMintChipId(rawData, start);
        start += MintChipData.SIZE_MINTCHIP_ID;

        // Retrieving payee id (8 bytes long)
        mPayeeId = Converter.getInstance().toMintChipId(rawData, start);
        start += MintChipData.SIZE_MINTCHIP_ID;

        // Skipping over a status byte
        start += MintChipData.SIZE_BOOLEAN;

        // Retrieving amount (3 bytes long)
        mAmount = Converter.getInstance().to3ByteInt(rawData, start);
        start += MintChipData.SIZE_AMOUNT;

        // Retrieving challenge (4 bytes long)
        mChallenge = Converter.getInstance().toInt(rawData, start);
        start += MintChipData.SIZE_CHALLENGE;

        // Retrieving the transaction time (packed time stamp is 3 bytes long)
        mTransactionTime = Converter.getInstance().toCalendar(rawData, start);
    }

    public int getAmount() {
        return mAmount;
    }

    public int getChallenge() {
        return mChallenge;
    }

    public int getIndex() {
        return mIndex;
    }

    public LogType getLogType() {
        return mLogType;
    }

    public String getPayeeId() {
        return mPayeeId;
    }

    public String getPayerId() {
        return mPayerId;
    }

    public Calendar getTransactionTime() {
        return mTransactionTime;
    }
}
