/*
 * Singleton Android factory that builds MintChip objects and passes the core factory's creation
 * helpers and converter on to MintChip through package-private wrappers.
 */
package ca.lorlemex.mintchip.android.api;

import ca.lorlemex.mintchip.contract.ILogEntry;
import ca.lorlemex.mintchip.contract.IMintChip;
import ca.lorlemex.mintchip.contract.IMintChipStatus;
import ca.lorlemex.mintchip.contract.LogType;
import ca.lorlemex.mintchip.contract.MintChipException;
import ca.lorlemex.mintchip.core.IConverter;
import ca.lorlemex.mintchip.core.MintChipInfo;

import java.io.IOException;

/*****************************************************************************
 * A factory class for MintChip objects.
 ****************************************************************************/
public class MintChipFactory extends ca.lorlemex.mintchip.core.MintChipFactory 
{
	private static MintChipFactory sInstance = new MintChipFactory();
	
	/***************************************
	 * Returns the singleton MintChipFactory instance.
	 * @return                The singleton MintChipFactory instance.
	 **************************************/
	public static MintChipFactory getInstance()
	{
		return sInstance;
	}
	
	/**
	 * Private, so the eagerly created sInstance is the only instance.
	 */
	private MintChipFactory() {}
	
	@Override
	public IMintChip createMintChip() throws MintChipException 
	{
		// Each call builds a new MintChip, which loads the native libraries again and searches
		// sLikelyChipPaths again.
		return new MintChip();
	}

	@Override
	public IMintChip createMintChip(String pathToChip) throws MintChipException 
	{
		// The given path goes to native init as is, with no search.
		return new MintChip(pathToChip);
	}
	
	/**
	 * Turns raw chip bytes into info; like the other wrappers it is declared to throw IOException,
	 * which MintChip turns into MintChipException.
	 */
	MintChipInfo createMintChipInfo(byte[] data) throws IOException
	{
		return super._createMintChipInfo(data);
	}
	
	IMintChipStatus createMintChipStatus(byte[] data) throws IOException
	{
		return super._createMintChipStatus(data);
	}
	
	ILogEntry createLogEntry(LogType logType, int entryIndex, byte[] data) throws IOException
	{
		return super._createLogEntry(logType, entryIndex, data);
	}
	
	IConverter getConverter()
	{
		return super._getConverter();
	}
}
