/*
 * Stand-in for the maker's softphone library (not the maker's code): the packet counters of one
 * media stream direction of a call, as sampled in a Softphone.MediaStatistics.
 */
package se.valtatix.phone;

public class StreamStatistics
{
    private final long mPackets;
    private final long mLoss;

    StreamStatistics(long packets, long loss)
    {
        mPackets = packets;
        mLoss = loss;
    }

    /** Packets sent or received on the stream up to the sample. */
    public long getPackets()
    {
        return mPackets;
    }

    /** Packets lost on the stream up to the sample. */
    public long getLoss()
    {
        return mLoss;
    }
}
