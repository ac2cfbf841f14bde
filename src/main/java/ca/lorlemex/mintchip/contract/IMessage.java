package ca.lorlemex.mintchip.contract;

import java.io.IOException;

/**
 * Common type for MintChip messages that can be rendered as Base64 text.
 */
public interface IMessage {

	/**
	 * Generates a string representation of this message.
	 * 
	 * @return Base64 encoding of the message
	 * @throws IOException if the message doesn't have fields set properly
	 */
	public abstract String toBase64String() throws IOException;
}
