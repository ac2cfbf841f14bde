package ca.lorlemex.mintchip.core;

import ca.lorlemex.mintchip.contract.CurrencyCode;
import ca.lorlemex.mintchip.contract.IValueMessage;

import java.io.IOException;
import java.util.Calendar;

/**
 * A value message is a fixed 202-byte DER value block, optionally followed by the payer
 * certificate. Every field except the certificate comes from the value block.
 */
final class ValueMessage extends AsnMessage implements IValueMessage {

    private byte[] mValueData;
    private byte[] mPayerCertificate;
    private int mAmount;
    private int mChallenge;
    private CurrencyCode mCurrencyCode;
    private Calendar mCreatedTime;
    private String mPayeeId;
    private String mPayerId;
    private String mVersion;


    /**
     * The value block length is fixed, and setValueData rejects any other size on both
     * construction paths.
     */
    private static final int SIZE_OF_DER_VALUE_DATA = 202;

    /**
     * The certificate travels under tag 0xA0 in the packet but is kept as a standalone SEQUENCE
     * (0x30). buildAsnTree and parseDerPacket swap the first tag in each direction.
     */
    private static final byte TAG_CERTIFICATE = (byte) 0xA0;

    /**
     * ValueMessage class creates a Value Message object out of data provided by MintChip and a certificate.
     *
     * @param derValueMessage
     * @param payerCertificate
     * @param annotation
     * @param base64Processor
     * @throws IOException
     */
    ValueMessage(final byte[] derValueMessage, final byte[] payerCertificate, final String annotation, final IBase64Processor base64Processor) throws IOException {
        super(base64Processor);

        // On this path a certificate is required, and the annotation goes to the base class.
        // setValueData throws IOException on a malformed value block.
        if (derValueMessage == null) {
            throw new IllegalArgumentException("derValueMessage cannot be null");
        }
        if (payerCertificate == null) {
            throw new IllegalArgumentException("payerCertificate cannot be null.");
        }
        setValueData(derValueMessage);

        mPayerCertificate = payerCertificate;
        setAnnotation(annotation);
    }

    /**
     * ValueMessage class creates a Value Message object out of a message seed that is a product of
     * a DER encoded packet received from MintChip.
     *
     * @param messageSeed
     * @param base64Processor
     * @throws IOException
     */
    ValueMessage(final MessageFactory.MessageSeed messageSeed, final IBase64Processor base64Processor) throws IOException {
        // On this path the certificate stays null when nothing follows the value block.
        super(messageSeed.getPacketVersion(), messageSeed.getAnnotation(), base64Processor);

        parseDerPacket(messageSeed.getDerPacket(), messageSeed.getPayloadPosition());
    }

    public int getAmount() {
        return mAmount;
    }

    public int getChallenge() {
        return mChallenge;
    }

    public CurrencyCode getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getPayeeId() {
        return mPayeeId;
    }

    public String getPayerId() {
        return mPayerId;
    }

    /**
     * Returns null for a parsed message that carried no certificate.
     */
    public byte[] getPayerCertificate() {
        return mPayerCertificate;
    }

    public String getMintChipVersion() {
        return mVersion;
    }

    public Calendar getCreatedTime() {
        return mCreatedTime;
    }

    public byte[] getValue() {
        return mValueData;
    }

    // Internal Methods

    /**
     * Builds ASN modeled tree out of the object fields, ready for DER encoding.
     *
     * @return
     */
    protected AsnPacketReference buildAsnTree() {
        // The base tree supplies the common envelope. This payload is attached under its tail as
        // 0xAB, then SEQUENCE, then the value block and the optional certificate.
        AsnPacketReference packetReference = super.buildAsnTree();

        // Value Message node
        AsnNode node = new AsnNode(TAG_INNER_PACKET_VALUE_MESSAGE);
        packetReference.getTail().addChild(node);

        // SEQUENCE node.
        AsnNode sequence = new AsnNode(AsnNode.TAG_SEQUENCE);
        node.addChild(sequence);

        try {
            // DER encoded value data.
            node = new AsnNode(mValueData);
            sequence.addChild(node);

            if (mPayerCertificate != null) {
                // Only the certificate's content is reused, wrapped under TAG_CERTIFICATE instead
                // of its own SEQUENCE tag.
                int certificateSize = AsnNode.getNodeDataLength(mPayerCertificate, 0);
                int dataStart = AsnNode.moveToNodeData(mPayerCertificate, 0);

                node = new AsnNode(TAG_CERTIFICATE, mPayerCertificate, dataStart, certificateSize);
                sequence.addChild(node);
            }
        } catch (IOException e) {
            // buildAsnTree declares no checked exception, so a failure walking the value data or
            // certificate surfaces as IllegalStateException.
            throw new IllegalStateException("Corrupted mValueData.");
        }
        return new AsnPacketReference(packetReference.getHead(), null);
    }

    /**
     * Extracts node data and sets field while parsing it accordingly.
     *
     * @param derPacket
     * @throws IOException
     */
    protected void parseDerPacket(final byte[] derPacket, final int payloadPosition) throws IOException {
        if (derPacket == null) {
            throw new IllegalArgumentException("derPacket cannot be null");
        }
        if (payloadPosition < 0 || payloadPosition >= derPacket.length) {
            throw new IllegalArgumentException("payloadPosition is out of range.");
        }
        int position = payloadPosition;
        int nextPosition = 0;

        // Move into the value Tag node.
        if (derPacket[position] != TAG_INNER_PACKET_VALUE_MESSAGE) {
            throw new IllegalArgumentException("Unexpected payload tag.");
        }
        // First sequence.
        position = AsnNode.moveToDataAndCheck(derPacket, position, AsnNode.TAG_SEQUENCE);

        // Second sequence.
        nextPosition = AsnNode.moveToDataAndCheck(derPacket, position, AsnNode.TAG_SEQUENCE);

        // Check if there are enough bytes left for a valid value.
        if (nextPosition + ValueMessage.SIZE_OF_DER_VALUE_DATA > derPacket.length) {
            throw new IOException("The DER encoded packet is too short for a valid Value Message");
        }
        // nextPosition is at the tag byte of the inner SEQUENCE, so the copy includes the header
        // that setValueData checks for 48. The length check above keeps the copy within derPacket.
        byte[] valueData = ArrayUtility.copyArray(derPacket, nextPosition, ValueMessage.SIZE_OF_DER_VALUE_DATA);

        setValueData(valueData);

        nextPosition = nextPosition + ValueMessage.SIZE_OF_DER_VALUE_DATA;

        // Every byte after the value block, up to the end of derPacket, is taken as the
        // certificate. The payload is therefore expected to end the packet.
        if (nextPosition < derPacket.length) {

            if (derPacket[nextPosition] != TAG_CERTIFICATE) {
                throw new IOException("The payer certificate is corrupted in the DER encoded packet.");
            }
            // The copy is re-tagged to 48 next, so getPayerCertificate returns a standalone
            // SEQUENCE rather than the 0xA0 form.
            mPayerCertificate = ArrayUtility.copyArray(derPacket, nextPosition, derPacket.length - nextPosition);

            // Setting the certificate to have a valid node structure
            mPayerCertificate[0] = AsnNode.TAG_SEQUENCE;

            nextPosition = derPacket.length;
        }
    }

    /**
     * Sets the value part of the Value Message, which is DER encoded.
     * This method will parse ByValue object by setting individual properties. 
     *
     * @param derValueData
     * @throws IOException
     */
    private void setValueData(final byte[] derValueData) throws IOException {
        if (derValueData == null) {
            throw new IllegalArgumentException("derValueData cannot be null.");
        }
        if (derValueData.length != ValueMessage.SIZE_OF_DER_VALUE_DATA) {
            StringBuffer stringBuffer = new StringBuffer("Invalid size of the DER encoded Value Message. Expected ");
            stringBuffer.append(ValueMessage.SIZE_OF_DER_VALUE_DATA);
            stringBuffer.append(". Received ");
            stringBuffer.append(derValueData.length);
            throw new IOException(stringBuffer.toString());
        }

        // Each inner node is an OCTET STRING (tag 4) of fixed length. The order is version 1,
        // payer id 8, payee id 8, currency 1, amount 3, challenge 4, time stamp 3 and TAC 24
        // bytes.
        int position = 0;

        if (derValueData[position] != AsnNode.TAG_SEQUENCE) {
            throw new IOException("Unexpected tag found at the beginning of the DER encoded Value Message.");
        }
        // Moving to the first inner node
        position = AsnNode.moveToDataAndCheck(derValueData, position, AsnNode.TAG_OCTET_STRING);

        AsnNode.NodeDataExtract extract = AsnNode.consumeNodeData(derValueData, position, AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_MINTCHIP_VERSION);
        // Recording payer version
        mVersion = Converter.getInstance().toMintChipVersion(extract.getNodeData(), 0);

        // Moving to the second inner node and unpacking payer id
        extract = AsnNode.consumeNodeData(derValueData, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_MINTCHIP_ID);
        mPayerId = Converter.getInstance().toMintChipId(extract.getNodeData(), 0);

        // Moving to the third inner node and unpacking payee id
        extract = AsnNode.consumeNodeData(derValueData, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_MINTCHIP_ID);
        mPayeeId = Converter.getInstance().toMintChipId(extract.getNodeData(), 0);

        // Moving to the fourth inner node and unpacking currency code
        extract = AsnNode.consumeNodeData(derValueData, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_CURRENCY_CODE);
        mCurrencyCode = new CurrencyCode(extract.getNodeData()[0]);

        // Moving to the fifth inner node and unpacking the amount
        extract = AsnNode.consumeNodeData(derValueData, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_AMOUNT);
        mAmount = Converter.getInstance().to3ByteInt(extract.getNodeData(), 0);

        // Moving to the sixth inner node and unpacking the challenge
        extract = AsnNode.consumeNodeData(derValueData, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_CHALLENGE);
        mChallenge = Converter.getInstance().toInt(extract.getNodeData(), 0);

        // Moving to the seventh inner node and unpacking the timestamp (time of creation), which has to be converted into Calendar type
        extract = AsnNode.consumeNodeData(derValueData, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_TIMESTAMP);
        mCreatedTime = Converter.getInstance().toCalendar(extract.getNodeData(), 0);

        // Moving to the next node that contains Transaction Authentication Code
        extract = AsnNode.consumeNodeData(derValueData, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_TAC);

        // The TAC is consumed only to check its tag and length. The block is stored only after
        // every node has parsed, so on failure the previous block stays while earlier fields are
        // already overwritten.
        mValueData = derValueData;
    }
}
