package ca.lorlemex.mintchip.core;

import java.io.IOException;
import java.util.Vector;

/**
 * 
 * Encapsulates the fields making up an ASN1 node. One of these represents a node
 * in the tree making up an encoded message. The constructors provide what is needed
 * to generate the encodings. The other methods are for parsing simple nodes.
 *
 */
final class AsnNode {
	public static final byte TAG_BOOLEAN = 0x01;
	public static final byte TAG_OCTET_STRING = 0x04;
	public static final byte TAG_IA5STRING = 0x16;
	public static final byte TAG_SEQUENCE = 0x30;
	
	/**
	 * Constructor. Use this constructor for nodes whose values are inside child nodes.
	 * 
	 * @param tag type of the node to be created
	 */
	AsnNode(byte tag)
	{
		mTag = tag;
		mLength = 0;
		mChildren = new Vector<>();
	}
	
	/**
	 * Constructor. Use this constructor for nodes whose values are not inside child nodes.
	 * 
	 * @param tag type of the node to be created
	 * @param value byte array of data
	 */
	AsnNode(byte tag, byte[] value)
	{
		mTag = tag;
		// value must not be null, since its length is read here and counts toward the encoded
		// length.
		mLength = value.length;
		mValue = value;
		mChildren = new Vector<>();
	}
	
	/**
	 * Constructor. Use this constructor for nodes whose values are not inside child nodes.
	 * 
	 * @param tag type of the node to be created
	 * @param value byte array of data
	 * @param offset offset in value where the data is located
	 * @param len length of node
	 */
	AsnNode(byte tag, byte[] value, int offset, int len)
	{
		mTag = tag;
		mLength = len;
		// Copies the slice, so later changes to the caller's array do not alter this node.
		mValue = ArrayUtility.copyArray(value, offset, len);
		mChildren = new Vector<>();
	}
	
	/**
	 * Constructor that takes a DER packet and builds an AsnNode with out any children. The packet
	 * must contain a complete node and it will be stored.
	 * 
	 * @param derPacket packet to be described
	 */
	AsnNode(byte[] derPacket)
		throws IOException {
		// Reads the node at offset 0 only; bytes after its data are ignored.
		mTag = derPacket[0];
		mLength = getNodeDataLength(derPacket, 0);
		int position = moveToNodeData(derPacket, 0);
		mValue = ArrayUtility.copyArray(derPacket, position, mLength);
		mChildren = new Vector<>();
	}
	
	/**
	 * Adds a child to the node.
	 * 
	 * @param child node to add as a child
	 */
	public void addChild(AsnNode child)
	{
		mChildren.addElement(child);
	}
	
	/**
	 * Gets the DER encoding of this node, and all children nodes.
	 * 
	 * @return the byte array of data representing this node
	 */
	public byte[] getDerEncoding()
	{
		// Get in the encoding of all child nodes first, to determine the total length of data for this tree.
		byte[] childData = null;
		// Children are encoded first because their total size goes into this node's length header.
		for (int i = 0; i < mChildren.size(); i++) {
			AsnNode child = mChildren.elementAt(i);
			childData = ArrayUtility.appendArray(childData, child.getDerEncoding());
		}
		int length = 0;
		if (childData != null)
		{
			length = childData.length;
		}
		// Add on the length of this node's own value
		length = length + mLength;

		// Encode the length
		byte[] bufferData = null;
		// Short form up to 127; 0x81 plus one length byte up to 255; otherwise 0x82 plus two
		// bytes. Example: length 300 encodes as 0x82 0x01 0x2C.
		if (length <= 127) {
			bufferData = new byte[2];
			bufferData[0] = mTag;
			bufferData[1] = (byte)length;
		} else if (length < 256) {
			bufferData = new byte[3];
			bufferData[0] = mTag;
			bufferData[1] = (byte)0x81;
			bufferData[2] = (byte)(length & 0x00ff);
		} else {
			bufferData = new byte[4];
			bufferData[0] = mTag;
			bufferData[1] = (byte)0x82;
			bufferData[2] = (byte)((length & 0xff00) >> 8);
			bufferData[3] = (byte)(length & 0x00ff);
		}
		// Append the values if we are using a basic node
		if (mValue != null) {
			// A node's own value is written before its children's encodings.
			bufferData = ArrayUtility.appendArray(bufferData, mValue);
		}
		// Append the childData to the end
		if (childData != null) {
			bufferData = ArrayUtility.appendArray(bufferData, childData);
		}
		return bufferData;
	}
	
	/**
	 * Gets the node data from the input array extracting to an output array.
	 * 
	 * @param derPacket
	 * @param currentPosition position to start scanning
	 * @param expectedTag expected tag of node
	 * @return data extracted from the node
	 * @throws IOException if error finding the data
	 */
	public static NodeDataExtract consumeNodeData(byte[] derPacket, int currentPosition, byte expectedTag)
		throws IOException {
		
		if (derPacket == null) {
			throw new IllegalArgumentException ("derPacket cannot be null.");
		}
		if (currentPosition < 0) {
			throw new IllegalArgumentException ("currentPosition is out of range.");
		}
		if (currentPosition >= derPacket.length) {
			throw new IOException ("Unexpected node structure.");
		}

		if (derPacket[currentPosition] != expectedTag) {
			throw new IOException ("Unexpected tag found.");
		}

		int dataLength = getNodeDataLength(derPacket, currentPosition);
		
		// -1 means the length form could not be decoded or the header was too short.
		if (dataLength < 0) {
			throw new IOException ("Unexpected data length found.");
		}

		int dataPosition = moveToNodeData(derPacket, currentPosition);
		
		// Runs before the negative-position check so an empty node whose header ends the packet
		// (position -1, length 0) reaches the branch below.
		if (dataPosition + dataLength > derPacket.length) {
			throw new IOException ("Unexpected node structure.");
		}
		
		// moveToNodeData returns -1 when fewer than three bytes remain, which is normal for a
		// two-byte empty node at the end.
		if (dataPosition < 0) {
			if (dataLength == 0) {
				// Empty node at the end of the packet
				dataPosition = derPacket.length;
			} else {
				throw new IOException ("Unexpected node structure.");
			}
		}
		
		byte[] nodeData = ArrayUtility.copyArray(derPacket, dataPosition, dataLength);
		
		// The returned position is just past this node's data, ready for the next sibling.
		dataPosition += dataLength;
		return new NodeDataExtract(nodeData, dataPosition);
	}

	/**
	 * Gets to the node data from the input array extracting to an output array.
	 * 
	 * @param derPacket
	 * @param currentPosition position to start scanning
	 * @param expectedTag expected tag of node
	 * @param expectedDataLength expected data length found at currentPosition in the packet
	 * @return data extracted from the node
	 * @throws IOException if error finding the data
	 */
	public static NodeDataExtract consumeNodeData(byte[] derPacket, int currentPosition, byte expectedTag, int expectedDataLength)
		throws IOException {
		
		if (derPacket == null) {
			throw new IllegalArgumentException ("derPacket cannot be null.");
		}
		if (currentPosition < 0) {
			throw new IllegalArgumentException ("currentPosition is out of range.");
		}
		if (currentPosition >= derPacket.length) {
			throw new IOException ("Unexpected node structure.");
		}

		if (derPacket[currentPosition] != expectedTag) {
			throw new IOException ("Unexpected tag found.");
		}

		int dataLength = getNodeDataLength(derPacket, currentPosition);
		
		// Unlike the overload above, any other length is rejected, including -1.
		if (dataLength != expectedDataLength) {
			throw new IOException ("Unexpected data length found.");
		}

		int dataPosition = moveToNodeData(derPacket, currentPosition);
		
		// Here a -1 position is always an error, even for an empty node.
		if ((dataPosition < 0) || (dataPosition + dataLength > derPacket.length)) {
			throw new IOException ("Unexpected node structure.");
		}
		
		byte[] nodeData = ArrayUtility.copyArray(derPacket, dataPosition, dataLength);
		
		dataPosition += dataLength;
		return new NodeDataExtract(nodeData, dataPosition);
	}
	
	/**
	 * Moves the current position to the data of the node found at the current position of the data,
	 * and making sure that the tag is the one expected.
	 * 
	 * @param derPacket
	 * @param currentPosition position to start scanning
	 * @param expectedTag expected tag of node
	 * @return updated position
	 * @throws IOException if error finding the data
	 */
	public static int moveToDataAndCheck(byte[] derPacket, int currentPosition, byte expectedTag)
		throws IOException {
		
		// Steps into this node's data and checks the tag of its first inner node, to descend into
		// a constructed node without consuming it.
		int newPosition = moveToNodeData(derPacket, currentPosition);
		if ((newPosition < 0) || (newPosition >= derPacket.length)) {
			throw new IOException ("Unexpected node structure.");
		}

		if (derPacket[newPosition] != expectedTag) {
			throw new IOException ("Unexpected tag found.");
		}

		return newPosition;
	}
	
	/**
	 * Internal routine to get to the node data from the nodeStart address provided.
	 * This uses the idea of moving from the node start to the length and encoding,
	 * and then using the data length to move to the data.
	 * 
	 * length can be
	 * 
	 * 	0x7f or less : 1 byte value
	 * 	0x81 : 3 bytes + datalength
	 *      0x82 : 4 bytes + datalength
	 *      other length values are not decoded
	 * 
	 * @param derPacket buffer containing some encoded data
	 * @param nodeStart offset for the start of a tag structure
	 * @return new offset for the data location, or -1 on an error
	 */
	public static int moveToNodeData(byte[] derPacket, int nodeStart) {
		if (derPacket == null) {
			throw new IllegalArgumentException ("derPacket cannot be null");
		}
		if (nodeStart < 0) {
			throw new IllegalArgumentException ("nodeStart cannot be negative");
		}

		int dataOffset = -1;
		
		// Needs at least three bytes from nodeStart. Example: a 5-byte packet accepts nodeStart up
		// to 2.
		if (nodeStart + 2 > derPacket.length - 1) {
			// There aren't enough bytes left for anything to be found
			return dataOffset;
		}

		// Extract the length bytes
		int length = 0xff & derPacket[nodeStart + 1];
		if (length <= 0x7f) {
			dataOffset = nodeStart + 2;
		} else {
			// Long form is decoded only with one or two length bytes; 0x80 and 0x83 upward give
			// -1.
			int limit = length & 0x7f;
			if ((limit <= 2) && (limit > 0)){
				dataOffset = nodeStart + 2 + limit;
			}
		}
		return dataOffset;
	}
	
	/**
	 * Internal routine to get the data length for the node found at the nodeStart address provided.
	 * 
	 * @param derPacket buffer containing some encoded data
	 * @param nodeStart offset for the start of a tag structure
	 * @return data length, or -1 on an error
	 */
	public static int getNodeDataLength(byte[] derPacket, int nodeStart) {
		if (derPacket == null) {
			throw new IllegalArgumentException ("derPacket cannot be null");
		}
		if (nodeStart < 0) {
			throw new IllegalArgumentException ("nodeStart cannot be negative");
		}

		int length = -1;
		
		// Needs at least the tag and the first length byte.
		if (nodeStart + 1 > derPacket.length - 1) {
			// There aren't enough bytes left for anything to be found
			return length;
		}

		// Extract the length bytes
		int lengthBytes = 0xff & derPacket[nodeStart + 1];

		if (lengthBytes <= 0x7f) {
			length = lengthBytes;
		} else if (nodeStart + 1 + (lengthBytes & 0x7f) <= derPacket.length - 1) {
			// Example: 0x82 0x01 0x2C gives 300; any other long form leaves -1.
			if ((lengthBytes & 0x7f) == 1) {
				// 3-byte header format. No checking here.
				length = 0xff & derPacket[nodeStart + 2];
			} else if ((lengthBytes & 0x7f) == 2) {
				// 4-byte header format. No checking here.
				length = (0xff & derPacket[nodeStart + 2]) << 8;
				length = length | (0xff & derPacket[nodeStart + 3]);
			}
		}
		return length;
	}
	
    /**
     * Defines a setup for extracting data.
     */
    static class NodeDataExtract {
    	/**
    	 * Holds the extracted bytes and the position just after them.
    	 */
    	NodeDataExtract(byte[] data, int position) {
    		mData = data;
    		mPosition = position;
    	}
    	
    	int getNextPosition() {
    		return mPosition;
    	}
    	
    	byte[] getNodeData() {
    		return mData;
    	}
    	
        int mPosition;
        byte[] mData;
    }

	private byte mTag;
	private int mLength;
	private byte[] mValue;
	private Vector<AsnNode> mChildren;
}
