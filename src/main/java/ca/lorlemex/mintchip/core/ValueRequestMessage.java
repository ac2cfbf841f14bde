package ca.lorlemex.mintchip.core;

import ca.lorlemex.mintchip.contract.CurrencyCode;
import ca.lorlemex.mintchip.contract.IValueRequestMessage;

import java.io.IOException;

/**
 * A value request holds payee id, currency, amount, certificate flag, response address and an
 * optional challenge.
 */
final class ValueRequestMessage extends AsnMessage implements IValueRequestMessage {

    private int mAmount;
    private CurrencyCode mCurrencyCode;
    private boolean mCertificateRequested;
    private String mPayeeId;
    private int mChallenge;
    private String mResponseAddress;

    /**
     * Context tag for the optional trailing challenge node.
     */
    private static final byte TAG_CHALLENGE         = (byte) 0x80;


    /**
     * ValueRequestMessage class creates a Value Request message out of parameters.
     *
     * @param payeeId
     * @param amount
     * @param currencyCode
     * @param base64Processor
     */
    ValueRequestMessage(final String payeeId, final int amount, final CurrencyCode currencyCode, final IBase64Processor base64Processor) {
        super(base64Processor);
        // A challenge of 0 means no challenge. It is then left out of the encoding, and a parsed
        // request without one keeps 0.
        mCertificateRequested = true;
        mResponseAddress = "";
        mChallenge = 0;

        // Only negative amounts are rejected here, and amounts are written as 3 bytes (see
        // MintChipData.MAX_AMOUNT).
        if (amount < 0) {
            throw new IllegalArgumentException("amount is out of range.");
        }
        if (!Converter.getInstance().isValidMintChipId(payeeId)) {
            throw new IllegalArgumentException("Invalid payeeId.");
        }

        mPayeeId = payeeId;
        mAmount = amount;
        mCurrencyCode = currencyCode;
    }

    /**
     * ValueRequestMessage class creates a Value Request Message object out of a message seed that is a product of
     * a DER encoded packet received from MintChip.
     *
     * @param messageSeed
     * @param base64Processor
     * @throws IOException
     */
    ValueRequestMessage(final MessageFactory.MessageSeed messageSeed, final IBase64Processor base64Processor) throws IOException {
        super(messageSeed.getPacketVersion(), messageSeed.getAnnotation(), base64Processor);
        parseDerPacket(messageSeed.getDerPacket(), messageSeed.getPayloadPosition());
    }

    public int getAmount() {
        return mAmount;
    }

    public void setAmount(final int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("amount is out of range.");
        }
        mAmount = amount;
    }

    public boolean isCertificateRequested() {
        return mCertificateRequested;
    }

    public void setCertificateRequested(final boolean certificateRequested) {
        mCertificateRequested = certificateRequested;
    }

    public CurrencyCode getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(final CurrencyCode currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public String getPayeeId() {
        return mPayeeId;
    }

    public void setPayeeId(final String payeeId) {
        if (!Converter.getInstance().isValidMintChipId(payeeId)) {
            throw new IllegalArgumentException("Invalid payeeId.");
        }
        mPayeeId = payeeId;
    }

    public int getChallenge() {
        return mChallenge;
    }

    /**
     * Setting 0 drops the challenge from the encoded message.
     */
    public void setChallenge(final int challenge) {

        mChallenge = challenge;
    }

    public String getResponseAddress() {
        return mResponseAddress;
    }

    public void setResponseAddress(final String responseAddress) {
        mResponseAddress = responseAddress;
    }

    // Internal Methods

    /**
     * Builds ASN modeled tree out of the object fields, ready for DER encoding.
     * 
     * @return
     */
    protected AsnPacketReference buildAsnTree() {
        // Encoded as 0xA1, then SEQUENCE, then payee id (4), currency (4), amount (4), certificate
        // flag (BOOLEAN, 1), response address (IA5String, 22) and the challenge (0x80) only when
        // non-zero. parseDerPacket reads the same order, so both must change together. The
        // response address uses the platform default charset in both directions.
        AsnPacketReference packetReference = super.buildAsnTree();

        // Value Request Message node
        AsnNode node = new AsnNode(TAG_INNER_PACKET_VALUE_REQUEST);
        packetReference.getTail().addChild(node);

        // SEQUENCE node.
        AsnNode sequence = new AsnNode(AsnNode.TAG_SEQUENCE);
        node.addChild(sequence);

        // Adding Payee ID node
        node = new AsnNode(AsnNode.TAG_OCTET_STRING, Converter.getInstance().convertMintChipId(getPayeeId()));
        sequence.addChild(node);

        // The currency code is sent as a single byte, so only its low 8 bits survive.
        byte currencyCode[] = { (byte) getCurrencyCode().getValue() };

        // Adding Currency Code node
        node = new AsnNode(AsnNode.TAG_OCTET_STRING, currencyCode);
        sequence.addChild(node);

        // Adding Amount node
        node = new AsnNode(AsnNode.TAG_OCTET_STRING, Converter.getInstance().convert3ByteInt(getAmount()));
        sequence.addChild(node);

        // Adding Certificate Requested node
        node = new AsnNode(AsnNode.TAG_BOOLEAN, Converter.getInstance().convertBoolean(isCertificateRequested()));
        sequence.addChild(node);

        // Adding Response Address node
        node = new AsnNode(AsnNode.TAG_IA5STRING, mResponseAddress.getBytes());
        sequence.addChild(node);

        // Adding Challenge node only if the Challenge is not zero
        if (getChallenge() != 0) {
            node = new AsnNode(TAG_CHALLENGE, Converter.getInstance().convertInt(getChallenge()));
            sequence.addChild(node);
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
        if (derPacket[position] != TAG_INNER_PACKET_VALUE_REQUEST) {
            throw new IllegalArgumentException("Unexpected payload tag.");
        }
        // Unwrapping the first SEQUENCE node
        nextPosition = AsnNode.moveToDataAndCheck(derPacket, position, AsnNode.TAG_SEQUENCE);

        // Moving to the first inner node and unpacking the payee id
        position = AsnNode.moveToDataAndCheck(derPacket, nextPosition, AsnNode.TAG_OCTET_STRING);

        AsnNode.NodeDataExtract extract = AsnNode.consumeNodeData(derPacket, position, AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_MINTCHIP_ID);
        mPayeeId = Converter.getInstance().toMintChipId(extract.getNodeData(), 0);

        // Moving to the second inner node and unpacking the currency code;
        extract = AsnNode.consumeNodeData(derPacket, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_CURRENCY_CODE);
        mCurrencyCode = new CurrencyCode(extract.getNodeData()[0]);

        // Moving to the third inner node and unpacking the requested amount
        extract = AsnNode.consumeNodeData(derPacket, extract.getNextPosition(), AsnNode.TAG_OCTET_STRING, MintChipData.SIZE_AMOUNT);
        mAmount = Converter.getInstance().to3ByteInt(extract.getNodeData(), 0);

        // Moving to the fourth inner node and unpacking the certificate requirement
        extract = AsnNode.consumeNodeData(derPacket, extract.getNextPosition(), AsnNode.TAG_BOOLEAN, MintChipData.SIZE_BOOLEAN);
        mCertificateRequested = Converter.getInstance().toBoolean(extract.getNodeData(), 0);

        // Moving to the fifth inner node and unpacking the response address
        extract = AsnNode.consumeNodeData(derPacket, extract.getNextPosition(), AsnNode.TAG_IA5STRING);
        mResponseAddress = new String(extract.getNodeData());

        // If there are more nodes after the response address, need to unpack them as well.
        nextPosition = extract.getNextPosition();

        // Anything after the response address is read as exactly one 0x80 node with a 4-byte
        // challenge. The payload is expected to end the packet.
        if (nextPosition < derPacket.length) {
            extract = AsnNode.consumeNodeData(derPacket, extract.getNextPosition(), TAG_CHALLENGE, MintChipData.SIZE_CHALLENGE);
            mChallenge = Converter.getInstance().toInt(extract.getNodeData(), 0);

            nextPosition = derPacket.length;
        }
    }

}
