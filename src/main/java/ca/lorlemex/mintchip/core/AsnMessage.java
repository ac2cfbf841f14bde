package ca.lorlemex.mintchip.core;

import ca.lorlemex.mintchip.contract.IMessage;

import java.io.IOException;

/**
 * Class used to contain the fields that are used to derive the ASN structure of MintChip messages.
 */
abstract class AsnMessage implements IMessage {
	/**
	 * Constructor for a message.
	 * 
	 * @param packetVersion value for the message_packet.version field
	 * @param annotation string for the annotation field
	 */
	protected AsnMessage(byte packetVersion, String annotation, IBase64Processor base64Processor) {
		// toBase64String uses the processor without a null check of its own.
		if (base64Processor == null) {
			throw new IllegalArgumentException ("base64Processor cannot be null");
		}
		mBase64Processor = base64Processor;
		mPacketVersion = packetVersion;
		
		setAnnotation(annotation);
	}
	
	/**
	 * Constructor for a message. Defaults all optional fields.
	 */
	protected AsnMessage(IBase64Processor base64Processor) {
		this(PACKET_VERSION, "", base64Processor);
	}
	
	/**
	 * Get the message packet version
	 */
	protected byte getPacketVersion() {
		return mPacketVersion;
	}
	
	/**
	 * Set annotation for this message.
	 * 
	 * @param annotation optional annotation string.
	 */
	public void setAnnotation(String annotation) {
		mAnnotation = annotation;
	}
	
	/**
	 * Gets the optional annotation.
	 * 
	 * @return annotation field.
	 */
	public String getAnnotation() {
		return mAnnotation;
	}
	
	
	/**
	 * Holds references to a portion of the ASN1 tree.
	 */
	protected static class AsnPacketReference {
		AsnPacketReference(AsnNode head, AsnNode tail) {
			mHead = head;
			mTail = tail;
		}
		AsnNode getHead() {
			return mHead;
		}
		AsnNode getTail() {
			return mTail;
		}
		
		AsnNode mHead;
		AsnNode mTail;
	}
	
	/**
	 * Creates the ASN structure for the MessagePacket of this message.
	 * 
	 * @return reference to the MessagePacket and PacketValueRequest structures within the new AsnNode tree
	 */
	protected AsnPacketReference buildAsnTree() {
		// Tree shape: message packet (0x60) > SEQUENCE > [0] version ENUMERATED, optional [1]
		// annotation IA5String, [2] packet. The [2] node is returned empty so subclasses can add
		// their payload beneath it.
		AsnNode messagePacket = new AsnNode(TAG_MESSAGE_PACKET);
		AsnNode sequence = new AsnNode(AsnNode.TAG_SEQUENCE);
		messagePacket.addChild(sequence);
		AsnNode version = new AsnNode(TAG_VERSION);
		sequence.addChild(version);
		AsnNode value = new AsnNode(TAG_INNER_VERSION, new byte[] {getPacketVersion()});
		version.addChild(value);
		// A null or empty annotation omits the node entirely rather than encoding a zero-length
		// string.
		if ((getAnnotation() != null) && (getAnnotation().length() > 0)) {
			AsnNode annotation = new AsnNode(TAG_ANNOTATION);
			sequence.addChild(annotation);
			// getBytes uses the platform default charset.
			value = new AsnNode(AsnNode.TAG_IA5STRING, getAnnotation().getBytes());
			annotation.addChild(value);
		}
		AsnNode packet = new AsnNode(TAG_PACKET);
		sequence.addChild(packet);
		
		return new AsnPacketReference(messagePacket, packet);
	}

	/**
	 * Generates a base64 encoding of the message.
	 * 
	 * @return the encoded message string
	 * @throws IOException if the message doesn't have fields set properly
	 */
	public String toBase64String() throws IOException {
		// The tree is rebuilt on every call, so the output reflects field values at that moment.
		AsnPacketReference packetReference = buildAsnTree();
		byte[] derPacket = packetReference.getHead().getDerEncoding();
		return mBase64Processor.encode(derPacket);
	}
	
	private byte mPacketVersion;
	private String mAnnotation;
	private IBase64Processor mBase64Processor;
	
	// Constants
	static final byte TAG_MESSAGE_PACKET = 0x60;
	static final byte TAG_VERSION = (byte)0xa0; // context-specific 0
	static final byte TAG_INNER_VERSION = (byte)0x0a; // enumerated
	static final byte TAG_ANNOTATION = (byte)0xa1; // context-specific 1
	static final byte TAG_PACKET = (byte)0xa2; // context-specific 2
	static final byte TAG_INNER_PACKET_VALUE_MESSAGE = (byte)0xab; // context-specific 11
	/**
	 * Same tag value as TAG_ANNOTATION; the two are told apart by position in the tree.
	 */
	static final byte TAG_INNER_PACKET_VALUE_REQUEST = (byte)0xa1; // context-specific 1
	
	static final int SIZE_PACKET_VERSION = 1;
	static final byte PACKET_VERSION = (byte)1;
}
