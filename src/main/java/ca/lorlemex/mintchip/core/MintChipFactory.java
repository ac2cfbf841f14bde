package ca.lorlemex.mintchip.core;

import ca.lorlemex.mintchip.contract.ILogEntry;
import ca.lorlemex.mintchip.contract.IMintChip;
import ca.lorlemex.mintchip.contract.IMintChipStatus;
import ca.lorlemex.mintchip.contract.LogType;
import ca.lorlemex.mintchip.contract.MintChipException;

import java.io.IOException;

/**
 * Base for concrete MintChip factories. LogEntry and MintChipStatus are package-private and
 * MintChipInfo has a package-private constructor. Subclasses in other packages can therefore build
 * them only through these protected methods.
 */
public abstract class MintChipFactory {

    /**
     * Abstract class MintChipFactory is to be used as the base class for a concrete MintChip factory for this
     * library. A concrete subclass should implement the factory method to create the MintChip-specific object
     * that fulfils the custom implementation of the MintChip interface.
     */
    protected MintChipFactory() {
    }

    /**
     * Abstract method that creates MintChip-specific object.
     *
     * @return
     * @throws MintChipException
     */
    public abstract IMintChip createMintChip() throws MintChipException;

    /**
     * Abstract method that creates MintChip-specific object for the chip found at the given path.
     *
     * @param pathToChip
     * @return
     * @throws MintChipException
     */
    public abstract IMintChip createMintChip(String pathToChip) throws MintChipException;

    /**
     * Factory method to provide subclasses with the ability to create instances of MintChipInfo.
     *
     * @param rawData
     * @return
     * @throws IOException
     */
    protected MintChipInfo _createMintChipInfo(final byte[] rawData) throws IOException {
        return new MintChipInfo(rawData);
    }

    /**
     * Factory method to provide subclasses with the ability to create instances of MintChipStatus that fulfils the IMintChipStatus contract.
     *
     * @param rawData
     * @return
     * @throws IOException
     */
    protected IMintChipStatus _createMintChipStatus(final byte[] rawData) throws IOException {
        return new MintChipStatus(rawData);
    }

    /**
     * Factory method to provide subclasses with the ability to create Log Entry objects that fulfil the ILogEntry contract.
     * @param logType
     * @param index
     * @param rawData
     * @return
     * @throws IOException
     */
    protected ILogEntry _createLogEntry(final LogType logType, final int index, final byte[] rawData) throws IOException {
        return new LogEntry(logType, index, rawData);
    }

    /**
     * Gives subclasses the shared Converter instance, typed as IConverter.
     */
    protected IConverter _getConverter() {
        return Converter.getInstance();
    }

}
