package ca.lorlemex.mintchip.core;

import ca.lorlemex.mintchip.contract.CurrencyCode;

import java.io.IOException;

/**
 * Parsed from the 27-byte chip info record: id at 0-7, currency code at 8 and version in the last
 * byte, 26. The bytes in between are read by MintChipStatus.
 */
public class MintChipInfo {

    private String mId;
    private CurrencyCode mCurrencyCode;
    private String mVersion;

    /**
     * MintChipInfo parses the raw MintChip information data.
     *
     * @param rawData
     * @throws IOException
     */
    MintChipInfo(byte[] rawData) throws IOException {
        if (rawData == null) {
            throw new IllegalArgumentException("rawData cannot be null.");
        }
        // The exact length is required because the version is read from the last byte.
        if (rawData.length != MintChipData.SIZE_CHIP_INFO) {
            StringBuffer stringBuffer = new StringBuffer("MintChip status data length must be equal to ");
            stringBuffer.append(String.valueOf(MintChipData.SIZE_CHIP_INFO));

            throw new IOException(stringBuffer.toString());
        }
        int start = 0;

        // Retrieving the id (8 bytes long) from the beginning of the data array.
        mId = Converter.getInstance().toMintChipId(rawData, start);
        start += MintChipData.SIZE_MINTCHIP_ID;

        // Retrieving the currency code (1 byte long)
        mCurrencyCode = new CurrencyCode(rawData[start]);

        // Retrieving the MintChip version from the end of the data array.
        mVersion = Converter.getInstance().toMintChipVersion(rawData, rawData.length - 1);

    }

    public String getId() {
        return mId;
    }

    public CurrencyCode getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getVersion() {
        return mVersion;
    }
}
