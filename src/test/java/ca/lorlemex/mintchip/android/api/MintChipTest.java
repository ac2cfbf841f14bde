/*
 * Runs a MintChip's jobs on cards written into temporary folders, and checks identity, status,
 * certificate, payment and the transaction logs. Before each test, setUp writes a fresh payer card
 * holding 10000 and a payee card holding 0, so balances never carry over from one test to the
 * next. pay builds the payee's request, lets the payer create the value message, and sends it
 * through Base64. The payee only gains value when a test then calls loadValueMessage. One test
 * loads a second copy of the classes to check that MintChip refuses to work when its libraries
 * cannot link.
 */
package ca.lorlemex.mintchip.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ca.lorlemex.mintchip.contract.CurrencyCode;
import ca.lorlemex.mintchip.contract.ILogEntry;
import ca.lorlemex.mintchip.contract.IMintChip;
import ca.lorlemex.mintchip.contract.IMintChipStatus;
import ca.lorlemex.mintchip.contract.IValueMessage;
import ca.lorlemex.mintchip.contract.IValueRequestMessage;
import ca.lorlemex.mintchip.contract.LogType;
import ca.lorlemex.mintchip.contract.MintChipException;
import ca.lorlemex.mintchip.core.IConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the chip's jobs on cards of the native stand-in in stubs/, set up in temporary folders.
 */
@RunWith(RobolectricTestRunner.class)
public class MintChipTest
{
	private static final String PAYER_ID = "3293070000000003";
	/**
	 * The two IDs differ only in their last two digits, and both carry a valid check digit.
	 */
	private static final String PAYEE_ID = "3293070000000011";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private IMintChip mPayer;
	private IMintChip mPayee;

	@Before
	public void setUp() throws Exception
	{
		// Both chips are created before every test, so the libraries are already linked in the
		// normal class loader when refusesWhenTheLibrariesFailToLink runs.
		mPayer = MintChipFactory.getInstance().createMintChip(writeCard(PAYER_ID, 10000));
		mPayee = MintChipFactory.getInstance().createMintChip(writeCard(PAYEE_ID, 0));
	}

	/**
	 * Sets up a card folder as its issuer would: the 27-byte mintchip.info record.
	 */
	private String writeCard(String id, int balance) throws Exception
	{
		IConverter converter = MintChipFactory.getInstance().getConverter();
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		// The record is 8 ID bytes, 1 currency byte, a 3-byte balance, four 2-byte counts, two
		// 3-byte limits and 1 version byte, which makes 27 bytes.
		info.write(converter.convertMintChipId(id));
		info.write(CurrencyCode.CAD.getValue());
		info.write(converter.convert3ByteInt(balance));
		info.write(converter.convert2ByteInt(0));      // credit count
		info.write(converter.convert2ByteInt(0));      // debit count
		info.write(converter.convert2ByteInt(100));    // credit records left
		info.write(converter.convert2ByteInt(99));     // debit records left
		info.write(converter.convert3ByteInt(50000));  // max credit
		info.write(converter.convert3ByteInt(20000));  // max debit
		info.write(0x52);                              // version 5.2
		// Each card gets its own folder named after its ID, so the payer and the payee never share
		// a mintchip.info file.
		File folder = mFolder.newFolder(id);
		Files.write(new File(folder, "mintchip.info").toPath(), info.toByteArray());
		return folder.getPath();
	}

	/**
	 * The payee asks, the payer pays, and the value message reaches the payee as Base64.
	 */
	private IValueMessage pay(int amount, int challenge) throws Exception
	{
		IValueRequestMessage request = MessageFactory.getInstance().createValueRequestMessage(mPayee.getId(), amount, mPayee.getCurrencyCode());
		request.setChallenge(challenge);
		// The payer's message is written to Base64 and parsed again, so callers get a decoded
		// copy, not the payer's own object.
		String sent = mPayer.createValueMessage(request).toBase64String();
		return (IValueMessage) MessageFactory.getInstance().toMessage(sent);
	}

	@Test
	public void opensOnlyAFolderThatHoldsACard() throws Exception
	{
		String empty = mFolder.newFolder("empty").getPath();
		assertThrows(MintChipException.class, () -> MintChipFactory.getInstance().createMintChip(empty));
		// The no-argument factory call also throws here, because no card is set up for it.
		assertThrows(MintChipException.class, () -> MintChipFactory.getInstance().createMintChip());
	}

	/**
	 * A second copy of the chip's classes can't link the libraries that this one holds. The copy
	 * takes the factories too, whose package-private members MintChip reaches.
	 */
	@Test
	public void refusesWhenTheLibrariesFailToLink() throws Exception
	{
		ClassLoader other = new ClassLoader(getClass().getClassLoader())
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				// Only classes in this package whose names start with M are defined again; the
				// test class and its inner classes also match that prefix, so the second check
				// keeps them with the parent loader.
				if (!name.startsWith(MintChip.class.getPackage().getName() + ".M") || name.startsWith(MintChipTest.class.getName()))
				{
					return super.loadClass(name, resolve);
				}
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class"))
				{
					byte[] bytes = in.readAllBytes();
					// defineClass makes a new class from the parent's bytes, so this MintChip is a
					// different class from the one setUp used and has to link its native libraries
					// again.
					return defineClass(name, bytes, 0, bytes.length);
				}
				catch (IOException ex)
				{
					throw new ClassNotFoundException(name, ex);
				}
			}
		};
		Constructor<?> constructor = other.loadClass(MintChip.class.getName()).getDeclaredConstructor(String.class);
		constructor.setAccessible(true);
		// The constructor runs through reflection, so its MintChipException arrives wrapped in
		// InvocationTargetException and is checked through getCause.
		InvocationTargetException ex = assertThrows(InvocationTargetException.class, () -> constructor.newInstance(mFolder.getRoot().getPath()));
		assertEquals(MintChipException.class, ex.getCause().getClass());
	}

	@Test
	public void readsInfoStatusAndCertificate() throws Exception
	{
		assertEquals(PAYER_ID, mPayer.getId());
		assertEquals(CurrencyCode.CAD, mPayer.getCurrencyCode());
		assertEquals("5.2", mPayer.getVersion());

		IMintChipStatus status = mPayer.getStatus();
		// Each expected value matches what writeCard put in the payer's record.
		assertEquals(10000, status.getBalance());
		assertEquals(0, status.getCreditLogCount());
		assertEquals(0, status.getDebitLogCount());
		assertEquals(100, status.getCreditLogCountRemaining());
		assertEquals(99, status.getDebitLogCountRemaining());
		assertEquals(50000, status.getMaxCreditAllowed());
		assertEquals(20000, status.getMaxDebitAllowed());

		byte[] certificate = mPayer.getCertificate();
		assertTrue(certificate.length >= 500 && certificate.length <= 1024);
		// 0x30 is the DER SEQUENCE tag, so the certificate starts as a DER structure.
		assertEquals(0x30, certificate[0]);

		assertTrue(mPayer.isValidId(PAYEE_ID));
		// 0012 changes only the last digit of PAYEE_ID, so the check digit fails.
		assertFalse(mPayer.isValidId("3293070000000012"));
	}

	@Test
	public void paysAndReceivesAcrossBase64() throws Exception
	{
		IValueMessage received = pay(1500, 42);
		assertEquals(1500, received.getAmount());
		assertEquals(PAYER_ID, received.getPayerId());
		assertEquals(PAYEE_ID, received.getPayeeId());
		assertArrayEquals(mPayer.getCertificate(), received.getPayerCertificate());

		mPayee.loadValueMessage(received);
		// 10000 minus 1500 leaves 8500 on the payer and 1500 on the payee.
		assertEquals(8500, mPayer.getStatus().getBalance());
		assertEquals(1500, mPayee.getStatus().getBalance());

		MintChipException duplicate = assertThrows(MintChipException.class, () -> mPayee.loadValueMessage(received));
		assertEquals("A duplicate Credit Transaction Log entry exists.", duplicate.getMessage());
		// 15000 is below the 20000 debit limit but above the 8500 left, so the failure comes from
		// the balance, not the limit.
		MintChipException overdrawn = assertThrows(MintChipException.class, () -> pay(15000, 43));
		assertEquals("Insufficient Value available.", overdrawn.getMessage());
		// Neither the duplicate load nor the refused payment changed the payee's balance.
		assertEquals(1500, mPayee.getStatus().getBalance());
	}

	@Test
	public void returnsTheLastCreatedValueMessage() throws Exception
	{
		// Before any payment there is no last message, and the call returns null rather than
		// throwing.
		assertNull(mPayer.getLastCreatedValueMessage("note"));

		pay(700, 7);
		IValueMessage last = mPayer.getLastCreatedValueMessage("note");
		assertEquals(700, last.getAmount());
		assertEquals(PAYEE_ID, last.getPayeeId());
		// The annotation given to getLastCreatedValueMessage is the one the returned message
		// carries.
		assertEquals("note", last.getAnnotation());
	}

	@Test
	public void readsThePaymentInBothLogs() throws Exception
	{
		mPayee.loadValueMessage(pay(1500, 42));

		ILogEntry[] debits = mPayer.readTransactionLog(LogType.DEBIT, 0, 10);
		ILogEntry[] credits = mPayee.readTransactionLog(LogType.CREDIT, 0, 10);
		assertEquals(1, debits.length);
		assertEquals(1, credits.length);
		for (ILogEntry entry : new ILogEntry[] { debits[0], credits[0] })
		{
			assertEquals(PAYER_ID, entry.getPayerId());
			assertEquals(PAYEE_ID, entry.getPayeeId());
			assertEquals(1500, entry.getAmount());
			// The challenge of 42 set in pay is stored in both the payer's debit entry and the
			// payee's credit entry.
			assertEquals(42, entry.getChallenge());
		}
		assertEquals(LogType.CREDIT, credits[0].getLogType());

		// Starting at index 1 of a log with one entry gives an empty array, not an exception.
		assertEquals(0, mPayer.readTransactionLog(LogType.DEBIT, 1, 10).length);
	}
}
