package ca.lorlemex.mintchip.core;

import ca.lorlemex.mintchip.contract.CurrencyCode;
import ca.lorlemex.mintchip.contract.IMessage;
import ca.lorlemex.mintchip.contract.IValueMessage;
import ca.lorlemex.mintchip.contract.IValueRequestMessage;

import java.io.IOException;

/**
 * Base for concrete message factories. Subclasses supply the Base64 processor and build value
 * messages through _createValueMessage. toMessage turns any Base64 packet into a typed message.
 */
public abstract class MessageFactory {

    private IBase64Processor mBase64Processor;

    /**
     * Abstract class MessageFactory is to be used as the base class for a concrete factory for this library.
     * It uses Base64Processor as an external utility to convert any binary data into printable text format.
     *
     * @param base64Processor
     */
    protected MessageFactory(final IBase64Processor base64Processor) {
        if (base64Processor == null) {
            throw new IllegalArgumentException("base64Processor cannot be null");
        }
        mBase64Processor = base64Processor;
    }

    /**
     * Factory method to create an instance of Value Request Message that fulfils the Message contract.
     *
     * @param payeeId
     * @param amount
     * @param currencyCode
     * @return
     */
    public IValueRequestMessage createValueRequestMessage(final String payeeId, final int amount, CurrencyCode currencyCode) {
        return new ValueRequestMessage(payeeId, amount, currencyCode, mBase64Processor);
    }

    /**
     * Factory method that creates a message object out of a Base 64 encoded string.
     * The method will throw an IOException if an invalid message format was found in the parameter.
     *
     * @param base64Message
     * @return
     * @throws IOException
     */
    public IMessage toMessage(final String base64Message) throws IOException {
        MessageSeed seed = seedMessage(base64Message);
        IMessage message = null;

        // The payload type is the tag byte at the payload position: 0xAB for a value message and
        // 0xA1 for a value request.
        switch (seed.getPayloadType()) {
            case AsnMessage.TAG_INNER_PACKET_VALUE_MESSAGE:
                message = new ValueMessage(seed, mBase64Processor);
                break;
            case AsnMessage.TAG_INNER_PACKET_VALUE_REQUEST:
                message = new ValueRequestMessage(seed, mBase64Processor);
                break;
            default:
                StringBuffer errorMessage = new StringBuffer("Unknown inner packet type found: ");
                // A negative byte is sign-extended here, so 0xAB would print as ffffffab.
                errorMessage.append(Integer.toHexString(seed.getPayloadType()));
                throw new IOException(errorMessage.toString());
        }
        return message;
    }

    /**
     * Factory method used internally by subclasses to create Value Message objects.
     *
     * @param derValueData
     * @param payerCertificate
     * @param annotation
     * @return
     * @throws IOException
     */
    protected IValueMessage _createValueMessage(final byte[] derValueData, final byte[] payerCertificate, final String annotation) throws IOException {
        return new ValueMessage(derValueData, payerCertificate, annotation, mBase64Processor);
    }

    /**
     * MessageSeed structure wraps up the result of parsing a DER encoded packet and
     * provides access to the information required for creating a message objects.
     *
     */
    class MessageSeed {

        private byte mPacketVersion;
        private String mAnnotation;

        private int mPayloadPosition;
        private byte mPayloadType;

        private byte[] mDerPacket;

        /**
         * The seed starts with an empty annotation and payload position 0, and seedMessage fills
         * in the rest.
         */
        MessageSeed() {
            mAnnotation = "";
            mPayloadPosition = 0;
        }

        byte getPacketVersion() {
            return mPacketVersion;
        }

        void setPacketVersion(byte packetVersion) {
            mPacketVersion = packetVersion;
        }

        String getAnnotation() {
            return mAnnotation;
        }

        void setAnnotation(final String annotation) {
            mAnnotation = annotation;
        }

        int getPayloadPosition() {
            return mPayloadPosition;
        }

        void setPayloadPosition(int payloadPosition) {
            mPayloadPosition = payloadPosition;
        }

        byte getPayloadType() {
            return mPayloadType;
        }

        void setPayloadType(byte payloadType) {
            mPayloadType = payloadType;
        }

        void setDerPacket(byte[] derPacket) {
            mDerPacket = derPacket;
        }

        byte[] getDerPacket() {
            return mDerPacket;
        }
    }

    /**
     * Helper method to parse DER encoded data.
     *
     * @param base64Message
     * @return
     * @throws IOException
     */
    private MessageSeed seedMessage(final String base64Message) throws IOException {
        // The size is checked in Base64 characters before decoding, and must be 1 to 2048.
        int maxLength = 2048;

        if (base64Message.length() == 0 || base64Message.length() > maxLength) {
            throw new IOException("Base64 message is of the wrong size.");
        }
        final byte[] derPacket = mBase64Processor.decode(base64Message);

        MessageSeed messageSeed = new MessageSeed();

        int position = 0;
        int nextPosition = 0;

        // Move into the DER packet.
        if (derPacket[position] != AsnMessage.TAG_MESSAGE_PACKET) {
            // The packet must open with tag 0x60 (96).
            throw new IOException("Unexpected tag found at the beginning of the DER encoded packet.");
        }

        // Carry on the parsing to unpack the common part of the packet.
        nextPosition = AsnNode.moveToDataAndCheck(derPacket, position, AsnNode.TAG_SEQUENCE);

        // The envelope is 0x60, then SEQUENCE (0x30), then 0xA0 holding an ENUMERATED (0x0A)
        // version. Each moveToDataAndCheck result is the position handed to the next step, with
        // the given tag checked there.
        position = AsnNode.moveToDataAndCheck(derPacket, nextPosition, AsnMessage.TAG_VERSION);

        nextPosition = AsnNode.moveToDataAndCheck(derPacket, position, AsnMessage.TAG_INNER_VERSION);

        // The version is exactly one byte, and only 1 is accepted.
        AsnNode.NodeDataExtract extract = AsnNode.consumeNodeData(derPacket, nextPosition, AsnMessage.TAG_INNER_VERSION, AsnMessage.SIZE_PACKET_VERSION);

        // Check the packet version
        if (extract.getNodeData()[0] != AsnMessage.PACKET_VERSION) {
            throw new IOException("The DER encoded packet has invalid version.");
        }
        // Recording the packet version
        messageSeed.setPacketVersion(extract.getNodeData()[0]);

        position = extract.getNextPosition();

        // Check and unpack the annotation if present.
        nextPosition = position;
        if (nextPosition >= derPacket.length) {
            throw new IOException("Unexpected node structure.");
        }

        // An optional 0xA1 node holding an IA5String (0x16) annotation may follow; otherwise the
        // 0xA2 node must come directly. Any other tag is rejected. Annotation bytes are decoded
        // with the platform default charset, and without one the seed keeps "".
        if (derPacket[nextPosition] == AsnMessage.TAG_ANNOTATION) {
            position = AsnNode.moveToDataAndCheck(derPacket, nextPosition, AsnNode.TAG_IA5STRING);

            extract = AsnNode.consumeNodeData(derPacket, position, AsnNode.TAG_IA5STRING);

            // Recording the annotation 
            messageSeed.setAnnotation(new String(extract.getNodeData()));
            nextPosition = extract.getNextPosition();
        } else if (derPacket[nextPosition] != AsnMessage.TAG_PACKET){
            throw new IOException("Unexpected tag found.");
        }

        // Move to the actual message data.
        position = AsnNode.moveToNodeData(derPacket, nextPosition);

        // A negative position, or one at the end of the packet, means the payload node could not be
        // entered.
        if (position < 0 || position >= derPacket.length) {
            throw new IOException("Unexpected node structure.");
        }
        messageSeed.setPayloadPosition(position);

        messageSeed.setPayloadType(derPacket[position]);

        // The whole decoded packet is kept, and the message constructors parse from
        // getPayloadPosition onward.
        messageSeed.setDerPacket(derPacket);

        return messageSeed;
    }
}
