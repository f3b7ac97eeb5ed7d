/*
 * Stand-in for the maker's softphone library (not the maker's code): one sound device as the
 * stand-in Softphone lists it, taken from the mixers of the JVM's sound system.
 */
package se.valtatix.phone;

import java.util.Objects;

public class AudioDevice
{
    private final String mName;
    private final String mDriver;
    private final int mInputCount;
    private final int mOutputCount;

    AudioDevice(String name, String driver, int inputCount, int outputCount)
    {
        mName = name;
        mDriver = driver;
        mInputCount = inputCount;
        mOutputCount = outputCount;
    }

    public String getName()
    {
        return mName;
    }

    /** The sound system the device belongs to; devices can only be paired within one driver. */
    public String getDriver()
    {
        return mDriver;
    }

    /** Capture channels; 0 means the device cannot record. */
    public int getInputCount()
    {
        return mInputCount;
    }

    /** Playback channels; 0 means the device cannot play. */
    public int getOutputCount()
    {
        return mOutputCount;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioDevice))
            return false;
        AudioDevice other = (AudioDevice) o;
        return mName.equals(other.mName) && mDriver.equals(other.mDriver)
                && mInputCount == other.mInputCount && mOutputCount == other.mOutputCount;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mName, mDriver, mInputCount, mOutputCount);
    }

    @Override
    public String toString()
    {
        return mDriver + " - " + mName + " (in " + mInputCount + ", out " + mOutputCount + ")";
    }
}
