/*
 * Drives a MintChip device through native calls. The constructor loads the native libraries and
 * finds a storage path on which initialization succeeds, and every later operation passes that
 * path to a native function. Each call fills a fixed buffer and returns an int that is either a
 * status code or the number of bytes written. The calling method checks that int, trims the buffer
 * and hands the bytes to the package's factories to build messages, log entries, info or status
 * objects. Chip info and the certificate are fetched once and cached in fields, while status is
 * read afresh on each request.
 */
package ca.lorlemex.mintchip.android.api;

import android.util.Log;

import ca.lorlemex.mintchip.contract.CurrencyCode;
import ca.lorlemex.mintchip.contract.ILogEntry;
import ca.lorlemex.mintchip.contract.IMintChip;
import ca.lorlemex.mintchip.contract.IMintChipStatus;
import ca.lorlemex.mintchip.contract.IValueMessage;
import ca.lorlemex.mintchip.contract.IValueRequestMessage;
import ca.lorlemex.mintchip.contract.LogType;
import ca.lorlemex.mintchip.contract.MintChipException;
import ca.lorlemex.mintchip.core.ArrayUtility;
import ca.lorlemex.mintchip.core.IConverter;
import ca.lorlemex.mintchip.core.MintChipData;
import ca.lorlemex.mintchip.core.MintChipInfo;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/*****************************************************************************
 * MintChip API
 ****************************************************************************/
final class MintChip implements IMintChip
{
	/**
	 * A certificate read from the chip must be at least this many bytes and can be at most
	 * MAX_CERT_SIZE, the size of the read buffer.
	 */
	private static final int MIN_CERT_SIZE = 500;
	private static final int MAX_CERT_SIZE = 1024;
	/**
	 * A create-value result below this is treated as an error code; at or above it, as the length
	 * of the value message data.
	 */
	private static final int MIN_VALUE_MESSAGE_SIZE = 100;
	/**
	 * Size of the buffer given to the info, value and log native calls; the returned count is used
	 * to cut the buffer down.
	 */
	private static final int MAX_RETURN_DATA_SIZE = 256;
	
	private String mPathToChip;
	private byte[] mCertificate;
	/**
	 * Set on the first info read and never replaced, so ID, currency and version all come from
	 * that first read.
	 */
	private MintChipInfo mMintChipInfo;
	/**
	 * Searched first to last when no path is passed to the constructor, and the first existing
	 * directory on which native init succeeds is kept.
	 */
	public static final String[] sLikelyChipPaths = new String[] {
			"/mnt/sdcard/external_sd/", 
			"/mnt/sdcard/ext_sd/", 
			"/mnt/sdcard/asec/",
			"/mnt/sdcard/",
			"/mnt/emmc/"
	};
	
	private static MessageFactory sMessageFactory = MessageFactory.getInstance();
	private static MintChipFactory sMintChipFactory = MintChipFactory.getInstance();
	/**
	 * Reads from sMintChipFactory, so it must stay declared after that field; static fields are
	 * initialized in textual order.
	 */
	private static IConverter sConverter = sMintChipFactory.getConverter();
	
	
	
	/**
	 * Each takes the chip directory first; the calling method reads the int result either as a
	 * status, where 1 means success for init and load, or as the number of bytes written into the
	 * data array.
	 */
	private static native int nativeInit(String priorityDeviceSearchPath);
	private static native int nativeGetInfo(String priorityDeviceSearchPath, byte[] data);
	private static native int nativeLoad(String priorityDeviceSearchPath, byte[] cert, byte[] value);
	private static native int nativeCreateValue(String priorityDeviceSearchPath, byte[] payeeId, int currencyCode, int amount, int challenge, int timestamp, byte[] data);
	private static native int nativeGetLastDebit(String priorityDeviceSearchPath, byte[] data);
	private static native int nativeReadLogEntry(String priorityDeviceSearchPath, int type, int index, byte[] data);
	private static native int nativeGetCert(String priorityDeviceSearchPath, byte[] data);
	
	public MintChip() throws MintChipException
	{
		// With no path, the constructor searches sLikelyChipPaths.
		this(null);
	}
	
	public MintChip(String pathToChip) throws MintChipException
	{
		Log.d("MintChip", "constructor");
		
		try
		{
			// SDSCi is loaded before MintChip; a missing library surfaces as UnsatisfiedLinkError,
			// which is turned into MintChipException.
			System.loadLibrary("SDSCi");
			System.loadLibrary("MintChip");
		}
		catch(Exception | UnsatisfiedLinkError ex)
		{
			throw new MintChipException("MintChip could not be initialized: " + ex.getMessage());
		}
		
		int retVal = 0;

		if (pathToChip==null){
			// Paths whose directory does not exist are skipped without calling native init; if
			// none exist, retVal stays 0 and the check below throws.
			for (int i = 0; i < sLikelyChipPaths.length; i++) {
				pathToChip = sLikelyChipPaths[i];
				if (directoryExists(pathToChip)) {
					try {			
						retVal = nativeInit(pathToChip);
						// Breaking here leaves pathToChip set to the working path, which is stored
						// at the end of the constructor.
						if (retVal == 1) {
							break;
						}
					} catch (Exception | UnsatisfiedLinkError ex) {
						// A native failure on an earlier path is ignored and the search moves on;
						// only a failure on the last entry is rethrown.
						if (i + 1 == sLikelyChipPaths.length)
							throw new MintChipException(
									"MintChip could not be initialized: " + ex.getMessage());
						retVal = 0;
					}
				}
			}
		}
		else{
			try {
				retVal = nativeInit(pathToChip);
			} catch (Exception | UnsatisfiedLinkError ex) {
				throw new MintChipException("MintChip could not be initialized: " + ex.getMessage());
			}
		}

		// Covers both a search that found no working path and an explicit path whose init did not
		// return 1.
		if (retVal != 1) {
			throw new MintChipException("MintChip could not be initialized.");
		}

		mPathToChip = pathToChip;	
	}
	
	@Override
	public boolean isValidId(String id)
	{
		// Valid exactly when the converter returns a non-null array; unlike createValueMessage,
		// the byte length is not checked here.
		byte[] idBuf = sConverter.convertMintChipId(id);
		if(idBuf != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void loadValueMessage(IValueMessage valueMessage) throws MintChipException
	{
		Log.d("MintChip", "loadValueMessage"); 
		
		if(valueMessage == null)
		{
			throw new IllegalArgumentException("valueMessage cannot be null.");
		}
		
		if(valueMessage.getPayerCertificate() == null)
		{
			throw new IllegalArgumentException("Payer Certificate cannot be null.");
		}
		
		// Only a result of 1 counts as a successful load.
		int retVal = nativeLoad(mPathToChip, valueMessage.getPayerCertificate(), valueMessage.getValue());
		checkLoadValueMessageResponse(retVal);
	}

	@Override
	public IValueMessage createValueMessage(IValueRequestMessage request) throws MintChipException
	{
		Log.d("MintChip", "createValueMessage");
		
		if(request == null)
		{
			throw new IllegalArgumentException("request cannot be null.");
		}
		
		// Zero is accepted; negative amounts and amounts above MAX_AMOUNT are rejected before the
		// chip is called.
		if(request.getAmount() > MintChipData.MAX_AMOUNT || request.getAmount() < 0)
		{
			throw new IllegalArgumentException("Amount is not within range.");
		}
		
		byte[] idBuff = sConverter.convertMintChipId(request.getPayeeId());
		if(idBuff == null || idBuff.length != MintChipData.SIZE_MINTCHIP_ID)
		{
			throw new IllegalArgumentException("Payee Id is not a valid MintChip Id.");
		}
		
		byte[] data = new byte[MAX_RETURN_DATA_SIZE];
		
		// A result of MIN_VALUE_MESSAGE_SIZE or more is the length of the value data in data;
		// anything lower makes the check below throw, so only the length case reaches the copy.
		int retCode = nativeCreateValue(mPathToChip, idBuff, request.getCurrencyCode().getValue(), request.getAmount(), request.getChallenge(), getTimestamp(), data);
		checkCreateValueMessageResponse(retCode);
		
		try
		{
			// The payer certificate attached is this chip's own, read once and then cached by
			// getCertificate.
			return sMessageFactory.createValueMessage(ArrayUtility.copyArray(data, 0, retCode), getCertificate(), request.getAnnotation());
		}
		catch (IOException ex)
		{
			throw new MintChipException("Unexpected Value Message data returned by the MintChip.\n" + ex.toString());
		}
	}

	@Override
	public IValueMessage getLastCreatedValueMessage(String annotation) throws MintChipException
	{
		Log.d("MintChip", "getLastCreatedValueMessage");
		
		byte[] data = new byte[MAX_RETURN_DATA_SIZE];
		// 0 means the chip could not be reached, 1 that no value message has been created yet, and
		// any other result is the data length.
		int retCode = nativeGetLastDebit(mPathToChip, data);
		if (retCode == 0)
			throw new MintChipException("Failed to communicate with MintChip.");
		if (retCode == 1)// no last value message
		{
			return null;
		}
		try
		{
			return sMessageFactory.createValueMessage(ArrayUtility.copyArray(data, 0, retCode), getCertificate(), annotation);
		}
		catch (IOException ex)
		{
			throw new MintChipException("Unexpected Value Message data returned by the MintChip.\n" + ex.toString());
		}
	}

	@Override
	public ILogEntry[] readTransactionLog(LogType logType, int startIndex, int numOfEntries) throws MintChipException
	{
		// A startIndex equal to MAX_LOG_COUNT passes here, but the next check rejects it because
		// numOfEntries must be at least 1.
		if(startIndex > MintChipData.MAX_LOG_COUNT || startIndex < 0)
		{
			throw new IllegalArgumentException("Parameter 'startIndex' must be an integer less than 65535 and greater than 0.");
		}
		
		if(numOfEntries < 1 || (startIndex + numOfEntries) > MintChipData.MAX_LOG_COUNT)
		{
			throw new IllegalArgumentException("Parameter 'numOfEntries' must be a positive integer less than 65535");
		}
		
		// Status is read from the chip on each call to learn how many entries the chosen log
		// holds; any log type other than DEBIT is counted against the credit log.
		IMintChipStatus status = getStatus();
		int maxIndex = 0;
		if(logType == LogType.DEBIT)
		{
			// Number of entries in the requested log.
			maxIndex = status.getDebitLogCount();
		}
		else
		{
			maxIndex = status.getCreditLogCount();
		}
		if(startIndex >= maxIndex)
		{
			return new ILogEntry[0];
		}
		
		
		// Example: with 10 debit entries, startIndex 8 and numOfEntries 5, the request is cut to
		// 2, and indexes 8 and 9 are read into slots 0 and 1.
		if(numOfEntries > (maxIndex - startIndex))
		{
			numOfEntries = maxIndex - startIndex;
		}
		ILogEntry[] logEntries = new ILogEntry[numOfEntries];
		for(int i = startIndex; i < startIndex + numOfEntries; i++)
		{
			byte[] data = new byte[MAX_RETURN_DATA_SIZE];
			// One native call per entry; a result of 0 aborts the whole read and discards the
			// entries already read.
			int retCode = nativeReadLogEntry(mPathToChip, logType.getValue(), i, data);
			if(retCode == 0)
			{
				throw new MintChipException("Failed to communicate with MintChip");
			}			
			Log.d("MintChip", "readTransactionLog: " + "index = " + i);
			try
			{
				logEntries[i - startIndex] = sMintChipFactory.createLogEntry(logType, i, ArrayUtility.copyArray(data, 0, retCode));
			}
			catch (IOException ex)
			{
				throw new MintChipException("Unexpected log entry data returned by the MintChip.\n" + ex.toString());
			}			
		}
		return logEntries;
		
	}

	@Override
	public String getId() throws MintChipException
	{
		// The first of getId, getCurrencyCode or getVersion reads info from the chip; later calls
		// use the cached object.
		if(mMintChipInfo == null)
		{
			loadMintChipInfo();
		}
		return mMintChipInfo.getId();
	}

	@Override
	public CurrencyCode getCurrencyCode() throws MintChipException 
	{
		if(mMintChipInfo == null)
		{
			loadMintChipInfo();
		}
		return mMintChipInfo.getCurrencyCode();		
	}

	@Override
	public String getVersion() throws MintChipException
	{
		if(mMintChipInfo == null)
		{
			loadMintChipInfo();
		}
		return mMintChipInfo.getVersion();
	}
	
	@Override
	public IMintChipStatus getStatus() throws MintChipException
	{
		// Always queries the chip, so the status reflects current data; it also fills
		// mMintChipInfo if it is still empty.
		return loadMintChipInfo();
	}

	@Override
	public byte[] getCertificate() throws MintChipException
	{
		if(mCertificate == null)
		{
			loadCertificate();
		}
		// Returns the cached array itself, not a copy.
		return mCertificate;
	}
	
	private void loadCertificate() throws MintChipException
	{
		Log.d("MintChip", "loadCertificate");
		
		byte[] buffer = new byte[MAX_CERT_SIZE];
		int certSize = nativeGetCert(mPathToChip, buffer);
		// Also rejects 0 and negative results, since both are below the minimum.
		if(certSize < MIN_CERT_SIZE)
		{
			throw new MintChipException("The MintChip did not return a valid certificate.");
		}
		
		mCertificate = ArrayUtility.copyArray(buffer, 0, certSize);
	}

	private IMintChipStatus loadMintChipInfo() throws MintChipException
	{
		try {
			byte[] infoData = getRawChipInfo();
			// Only the first successful read sets the cached info; later reads still parse status
			// from the fresh data.
			if (mMintChipInfo == null) {
				mMintChipInfo = sMintChipFactory.createMintChipInfo(infoData);
			}
			return sMintChipFactory.createMintChipStatus(infoData);
		} catch (IOException ex) {
			throw new MintChipException("Unexpected info data returned by the MintChip.\n" + ex.toString());
		}
	}
	
	private byte[] getRawChipInfo() throws MintChipException
	{
		Log.d("MintChip", "getRawChipInfo");
		
		byte[] buffer = new byte[MAX_RETURN_DATA_SIZE];
		int retCode = nativeGetInfo(mPathToChip, buffer);
		if(retCode == 0)
		{
			throw new MintChipException("Could not retrieve MintChip information.");
		}
		// Trims the buffer to the returned count.
		return ArrayUtility.copyArray(buffer, 0, retCode);
	}

	private int getTimestamp() 
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		
		try 
		{
			// The current time is converted to bytes and the first three are read as an int; any
			// failure yields timestamp 0 instead of an exception.
			return sConverter.to3ByteInt(sConverter.convertCalendar(cal), 0);
		} 
		catch (Exception ex) 
		{
			return 0;
		}
	}
	
	private void checkCreateValueMessageResponse(int errorCode) throws MintChipException
	{
		// Results of 100 or more are value message lengths and pass; every lower result throws.
		if(errorCode < MIN_VALUE_MESSAGE_SIZE)
		{
			String errorMessage = "";
			
			switch(errorCode)
			{
				case 0:
					errorMessage = "Failed to communicate with MintChip.";
					break;
				 
				// The (short) cast makes each status word a negative int, so 0x9300 becomes
				// -27904; a case matches only when the native call returns that negative value,
				// and other results below 100 reach default.
				case(short)0x9300:
					errorMessage = "The eCAPP is not in active state.";
					break;
				case(short)0x957A:
					errorMessage = "Incorrect input parameters (P1 and/or P2).";
					break;
				case(short)0x957C:
					errorMessage = "Debit Transaction Log is full.";
					break;
				case(short)0x957E:
					errorMessage = "Insufficient Value available.";
					break;
				case(short)0x966C:
					errorMessage = "Maximum Cumulative Debit Transaction Value was exceeded.";
					break;
				case(short)0x966E:
					errorMessage = "Maximum Debit Transaction count exceeded.";
					break;
				case(short)0x966F:
					errorMessage = "Maximum Debit Transaction value was exceeded";
					break;
				case(short)0x9678:
					errorMessage = "Invalid Data: Payee ID is same as own ID.";
					break;
				case(short)0x967C:
					errorMessage = "Invalid Data (Currency Code).";
					break;
				case(short)0x967D:
					errorMessage = "A duplicate Debit Transaction Log entry exists.";
					break;
				case(short)0x9900:
					errorMessage = "Incorrect length of input data.";
					break;
				
				default:
					errorMessage = "Unexpected error happened while creating the value message.";
					break;
			}
			
			throw new MintChipException(errorMessage);
		}
	}
	
	private void checkLoadValueMessageResponse(int errorCode) throws MintChipException
	{
		// Only 1 means the value was loaded; every other result, positive ones included, throws.
		if(errorCode != 1)
		{
			String errorMessage = "";
			
			switch(errorCode)
			{
				case 0:
					errorMessage = "Failed to communicate with MintChip.";
					break;
				 
				case(short)0x9300:
					errorMessage = "The eCAPP is not in active state.";
					break;
				case(short)0x957A:
					errorMessage = "Incorrect input parameters (P1 and/or P2).";
					break;
				case(short)0x957C:
					errorMessage = "Credit Transaction Log is Full.";
					break;
				case(short)0x957E:
					errorMessage = "Balance will exceed storage limit.";
					break;
				case(short)0x966C:
					errorMessage = "Cumulative value of credit transactions allowed will be exceeded.";
					break;
				case(short)0x966D:
					errorMessage = "Balance will exceed maximum allowed balance.";
					break;
				case(short)0x966E:
					errorMessage = "Maximum number of credit transactions allowed will be exceeded.";
					break;
				case(short)0x966F:
					errorMessage = "Maximum credit transaction value will be exceeded.";
					break;
				case(short)0x967C:
					errorMessage = "Invalid Data (CurrencyCode/Value/Payee ID/Certificate).";
					break;
				case(short)0x967D:
					errorMessage = "A duplicate Credit Transaction Log entry exists.";
					break;
				case(short)0x967E:
					errorMessage = "Security verification failed.";
					break;
				case(short)0x9900:
					errorMessage = "Incorrect length of input data.";
					break;	
				
				default:
					errorMessage = "Unexpected error happened while creating the value message.";
					break;
			}
			
			throw new MintChipException(errorMessage);
		}
	}
	
	private boolean directoryExists(String pathToChip) {
		// File.exists is also true for a plain file at this path, not only a directory.
		File f = new File(pathToChip);
		return f.exists();
	}
}
