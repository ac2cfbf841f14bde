package ca.lorlemex.mintchip.core;

import java.io.IOException;

/**
 * Simple Base64 encoding and decoding interface.
 */
public interface IBase64Processor {
	/**
	 * AsnMessage uses encode to turn its DER bytes into the string form.
	 */
	public String encode(byte[] data) throws IOException;
	public byte[] decode(String text) throws IOException;
}
