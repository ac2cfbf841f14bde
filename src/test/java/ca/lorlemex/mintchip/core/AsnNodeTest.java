/*
 * Checks the DER encoding and reading of AsnNode for the short length form and both long length
 * forms, and checks that reading refuses a wrong tag, a wrong length and a packet cut short.
 */
package ca.lorlemex.mintchip.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class AsnNodeTest {

    @Test
    public void encodesAndReadsTheThreeLengthForms() throws IOException {
        // 127 fits in the short form as 0x7F; 200 needs one length byte after 0x81 (0xC8); 300
        // needs two after 0x82 (0x01 0x2C).
        int[] lengths = { 127, 200, 300 };
        byte[][] headers = {
                { 0x04, 0x7F },
                { 0x04, (byte) 0x81, (byte) 0xC8 },
                { 0x04, (byte) 0x82, 0x01, 0x2C } };

        for (int i = 0; i < lengths.length; i++) {
            byte[] data = new byte[lengths[i]];
            // A nonzero last byte makes sure the read keeps the full data and does not drop the
            // end.
            data[lengths[i] - 1] = 7;
            byte[] encoded = new AsnNode(AsnNode.TAG_OCTET_STRING, data).getDerEncoding();

            assertArrayEquals(headers[i], ArrayUtility.copyArray(encoded, 0, headers[i].length));
            assertEquals(lengths[i], AsnNode.getNodeDataLength(encoded, 0));
            assertEquals(headers[i].length, AsnNode.moveToNodeData(encoded, 0));
            AsnNode.NodeDataExtract extract = AsnNode.consumeNodeData(encoded, 0, AsnNode.TAG_OCTET_STRING, lengths[i]);
            assertArrayEquals(data, extract.getNodeData());
            // The next position equals the encoding's length, so a single node is consumed
            // completely.
            assertEquals(encoded.length, extract.getNextPosition());
        }
    }

    @Test
    public void refusesAWrongTagAWrongLengthAndACutOffPacket() {
        byte[] encoded = new AsnNode(AsnNode.TAG_OCTET_STRING, new byte[] { 1, 2, 3 }).getDerEncoding();
        byte[] cutOff = ArrayUtility.copyArray(encoded, 0, encoded.length - 1);

        assertThrows(IOException.class, () -> AsnNode.consumeNodeData(encoded, 0, AsnNode.TAG_IA5STRING));
        // The node holds 3 bytes, so asking for exactly 4 fails even though the tag matches.
        assertThrows(IOException.class, () -> AsnNode.consumeNodeData(encoded, 0, AsnNode.TAG_OCTET_STRING, 4));
        assertThrows(IOException.class, () -> AsnNode.consumeNodeData(cutOff, 0, AsnNode.TAG_OCTET_STRING));
        // This header has the SEQUENCE tag and a three-byte length of 1 with no data byte after
        // it, while an octet string is asked for; the test only requires an IOException.
        assertThrows(IOException.class, () -> AsnNode.moveToDataAndCheck(new byte[] { 0x30, (byte) 0x83, 0, 0, 1 }, 0, AsnNode.TAG_OCTET_STRING));
    }
}
