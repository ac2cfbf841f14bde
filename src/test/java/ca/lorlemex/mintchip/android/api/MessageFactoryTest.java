/*
 * Checks that MessageFactory builds value request messages, turns them into Base64 and parses them
 * back with every field intact. It also checks the inputs the factory refuses. Each test builds a
 * request, serializes it with toBase64String, and reads it back through toMessage. The last test
 * changes one byte of a valid packet, which shows where the payload tag sits and that an unknown
 * tag makes the parse fail.
 */
package ca.lorlemex.mintchip.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import ca.lorlemex.mintchip.contract.CurrencyCode;
import ca.lorlemex.mintchip.contract.IValueRequestMessage;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest
{
	private static final String PAYEE_ID = "3293070000000003";
	/**
	 * The factory is reached through getInstance, so every test here uses the same instance.
	 */
	private final MessageFactory mFactory = MessageFactory.getInstance();

	@Test
	public void valueRequestComesBackFromBase64WithEveryField() throws IOException
	{
		IValueRequestMessage request = mFactory.createValueRequestMessage(PAYEE_ID, 1234, CurrencyCode.CAD);
		request.setAnnotation("Coffee");
		// This challenge has its top bit set, so as a Java int it is negative; the round trip
		// checks that the sign bit is not lost.
		request.setChallenge(0x89ABCDEF);
		request.setResponseAddress("till 4");

		IValueRequestMessage received = (IValueRequestMessage) mFactory.toMessage(request.toBase64String());

		assertEquals(PAYEE_ID, received.getPayeeId());
		assertEquals(1234, received.getAmount());
		assertEquals(CurrencyCode.CAD, received.getCurrencyCode());
		assertEquals("Coffee", received.getAnnotation());
		assertEquals(0x89ABCDEF, received.getChallenge());
		assertEquals("till 4", received.getResponseAddress());
	}

	@Test
	public void valueRequestWithoutChallengeComesBackWithZero() throws IOException
	{
		// No annotation, challenge or response address is set here, so the test sees what the
		// parser gives back for fields the sender left out.
		IValueRequestMessage request = mFactory.createValueRequestMessage(PAYEE_ID, 5, CurrencyCode.CAD);

		IValueRequestMessage received = (IValueRequestMessage) mFactory.toMessage(request.toBase64String());

		assertEquals(0, received.getChallenge());
		assertEquals(5, received.getAmount());
		assertEquals("", received.getAnnotation());
	}

	@Test
	public void payeeIdWithWrongCheckDigitIsRefused()
	{
		// This ID differs from PAYEE_ID only in its last digit, which makes the check digit wrong;
		// the factory throws at creation rather than building a message.
		assertThrows(IllegalArgumentException.class,
				() -> mFactory.createValueRequestMessage("3293070000000004", 1, CurrencyCode.CAD));
	}

	@Test
	public void toMessageRefusesAnEmptyStringAndAnUnknownPayload() throws IOException
	{
		// An empty string cannot be parsed and comes back as an IOException, not as a null
		// message.
		assertThrows(IOException.class, () -> mFactory.toMessage(""));

		byte[] packet = Base64.decode(mFactory.createValueRequestMessage(PAYEE_ID, 1, CurrencyCode.CAD).toBase64String(), Base64.DEFAULT);
		// Envelope 0x60, SEQUENCE, [0] version, [2] packet: the payload tag stands at byte 11.
		assertEquals((byte) 0xA1, packet[11]);
		// Only the payload tag is swapped, from 0xA1 to 0xAC; every length stays valid, so the
		// failure can only come from the unknown tag.
		packet[11] = (byte) 0xAC;
		String unknown = Base64.encodeToString(packet, Base64.DEFAULT);
		IOException thrown = assertThrows(IOException.class, () -> mFactory.toMessage(unknown));
		assertTrue(thrown.getMessage().startsWith("Unknown inner packet type found"));
	}
}
