/*
 * Supplies the core message factory with a Base64 codec built on android.util.Base64 and keeps one
 * shared instance, through which MintChip wraps raw value data returned by the chip into value
 * messages.
 */
package ca.lorlemex.mintchip.android.api;

import android.util.Base64;

import ca.lorlemex.mintchip.contract.IValueMessage;
import ca.lorlemex.mintchip.core.IBase64Processor;

import java.io.IOException;

/*****************************************************************************
 * A factory class for message objects.
 *
 ****************************************************************************/
public class MessageFactory extends ca.lorlemex.mintchip.core.MessageFactory
{
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static MessageFactory sInstance = new MessageFactory();
	
	/***************************************
	 * Returns the singleton MessageFactory instance.
	 * @return                The singleton MessageFactory instance.
	 **************************************/
	public static MessageFactory getInstance()
	{
		return sInstance;
	}
	
	MessageFactory() 
	{
		super(new Base64Processor());
	}
	
	/**
	 * Package-private bridge to the core factory's creation method, so classes outside this
	 * package cannot call it to build value messages from raw DER data.
	 */
	IValueMessage createValueMessage(byte[] derValueData, byte[] payerCertificate, String annotation) throws IOException
	{
		return super._createValueMessage(derValueData, payerCertificate, annotation);
	}
	
	private static class Base64Processor implements IBase64Processor
	{
		@Override
		public byte[] decode(String str) throws IOException
		{
			return Base64.decode(str, Base64.DEFAULT);
		}

		@Override
		public String encode(byte[] bytes) throws IOException 
		{
			// With Base64.DEFAULT the encoded output is wrapped into lines and ends with a
			// newline.
			return Base64.encodeToString(bytes, Base64.DEFAULT);
		}
	}
}
