package com.dortevan.reliablemulticast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used to store stats relating to the multicast receiver. Stats are incremented as packets are processed. Multiple threads can access this class at the same time.
 */
public class MulticastReceiverStats
{
    /*
     * Number of statistics that are stored in the array
     */
    public static int myStatSize = 27;

    // ----------------------------------------------- Cache stats ---------------------------------------------------
    /*
     * index of the number of packets received from cache
     */
    public static int myPacketCacheRecv = 0;

    /*
     * index of the number of packets requested from the cache that we don't receive
     */
    public static int myPacketCacheMiss = 1;

    /*
     * index of the number of packet cache attempts
     */
    public static int myPacketCacheAttempts = 2;

    /*
     * index of the number of time outs from the cache
     */
    public static int myCacheConnectTimeOut = 3;
    // ---------------------------------------------- TCP back channel stats ---------------------------------------------
    /*
     * index of the number of time that we couldn't respond on the back channel
     */
    public static int myBackChannelMisMatch = 4;

    /*
     * index of the number time that we opened a back channel
     */
    public static int myBackChannelOpen = 5;

    /*
     * index of the number time that we couldn't open a back channel
     */
    public static int myBackChannelOpenFail = 6;

    /*
     * index of the number of packets sent via the back channel (does not include failed sends)
     */
    public static int myBackChannelSend = 7;

    /*
     * index of the number of packets sent via the back channel that failed
     */
    public static int myBackChannelSendFail = 8;

    /*
     * index of the number of packets received via the back channel
     */
    public static int myBackChannelRecv = 9;

    /*
     * index of the number reads that failed on the TCP connection caused by socket read timeouts
     */
    public static int myBackChannelRecvFail = 10;

    /*
     * index of the number of bytes received via the back channel
     */
    public static int myBackChannelRecvLen = 11;

    // Index of the number of back channel data errors
    public static int myBackChannelDataErr = 12;

    // Index of the number of back channel failures
    public static int myBackChannelFail = 13;
    // ---------------------------------------------- Multicast receiver stats ---------------------------------------------
    /*
     * index of the number of packets received via the multicast socket
     */
    public static int myMulticastRead = 14;

    /*
     * index of the read errors when receiving via the multicast socket
     */
    public static int myMulticastReadErr = 15;

    /*
     * index of the number of reads that returned no bytes at the multicast receiver
     */
    public static int myMulticastReadZero = 16;

    /*
     * * index of the number of reads that do not contain sufficient header bytes when reading from the multicast socket
     */
    public static int myMulticastReadShort = 17;

    /*
     * index of the number of reads that do not return the expected length when reading from the multicast socket
     */
    public static int myMulticastReadBadLen = 18;

    /*
     * index of the number of bytes received via the multicast socket
     */
    public static int myMulticastReadLen = 19;

    /*
     * index of packet misses because the hash map was full
     */
    public static int myPacketMissOnMapFull = 20;

    /*
     * index of packet misses because the queue was full
     */
    public static int myPacketMissOnQueueFull = 21;
    // ---------------------------------------------- Vhayu feed processor stats ---------------------------------------------
    /*
     * index of the total number of invalid feeds recived
     */
    public static int myAllInvalidFeedsRecv = 22;

    /*
     * index of the total number of feeds recived
     */
    public static int myAllValidFeedsRecv = 23;
    // ---------------------------------------------- Misc stats ---------------------------------------------
    /*
     * index of the total number of discarded packets
     */
    public static int myDiscardedPackets = 24;

    /*
     * index of the total number of packets received
     */
    public static int myAllPacketsRecv = 25;

    /*
     * index of the total number of bytes received
     */
    public static int myAllBytesRecv = 26;

    // Holds the stat values
    private AtomicInteger[] myStats;

    /**
     * This array is shared by all instances and is rebuilt by each constructor. getStatMessage()
     * needs at least one instance to have been constructed.
     */
    private static String[] myStatsDescriptions;

    // Default constructor
    public MulticastReceiverStats()
    {
        // myStatSize must equal the number of index fields. The indexes run 0..26 without gaps.
        myStats = new AtomicInteger[myStatSize];

        myStatsDescriptions = new String[myStatSize];

        for (int i = 0; i < myStatSize; i++) {
            // Every counter starts at 0.
            myStats[i] = new AtomicInteger();
        }

        myStatsDescriptions[myPacketCacheRecv] = "PacketsCacheRecv";
        myStatsDescriptions[myPacketCacheMiss] = "PacketsCacheMiss";
        myStatsDescriptions[myPacketCacheAttempts] = "PacketCacheAttempts";
        myStatsDescriptions[myCacheConnectTimeOut] = "CacheConnectTimeOut";

        myStatsDescriptions[myBackChannelMisMatch] = "BackChannelMisMatch";
        myStatsDescriptions[myBackChannelOpen] = "BackChannelOpen";
        myStatsDescriptions[myBackChannelOpenFail] = "BackChannelOpenFail";
        myStatsDescriptions[myBackChannelSend] = "BackChannelSend";
        myStatsDescriptions[myBackChannelSendFail] = "BackChannelSendFail";
        myStatsDescriptions[myBackChannelRecv] = "BackChannelRecv";
        myStatsDescriptions[myBackChannelRecvFail] = "BackChannelRecvFail";
        myStatsDescriptions[myBackChannelRecvLen] = "BackChannelRecvLen";
        myStatsDescriptions[myBackChannelDataErr] = "BackChannelDataErr";
        myStatsDescriptions[myBackChannelFail] = "BackChannelFail";

        myStatsDescriptions[myMulticastRead] = "MulticastRead";
        myStatsDescriptions[myMulticastReadErr] = "MulticastReadErr";
        myStatsDescriptions[myMulticastReadZero] = "MulticastReadZero";
        myStatsDescriptions[myMulticastReadShort] = "MulticastReadShort";
        myStatsDescriptions[myMulticastReadBadLen] = "MulticastReadBadLen";
        myStatsDescriptions[myMulticastReadLen] = "MulticastReadLen";
        myStatsDescriptions[myPacketMissOnMapFull] = "PacketMissOnMapFull";
        myStatsDescriptions[myPacketMissOnQueueFull] = "PacketMissOnQueueFull";
        myStatsDescriptions[myAllInvalidFeedsRecv] = "AllInvalidFeedsRecv";
        myStatsDescriptions[myAllValidFeedsRecv] = "AllValidFeedsRecv";
        myStatsDescriptions[myDiscardedPackets] = "DiscardedPackets";
        myStatsDescriptions[myAllPacketsRecv] = "AllPacketsRecv";
        myStatsDescriptions[myAllBytesRecv] = "AllBytesRecv";
    }

    /**
     * Include this method to return a string describing what a given stat contains
     * 
     * @param stat
     *        - The stat index to return a description for
     * @return what the stat contains or null if there is no stat at the specified index
     */
    final static public String getStatMessage(int stat)
    {
        String statString = null;

        // An index outside 0..myStatSize-1 returns null.
        if ((stat >= 0) && (stat < myStatSize)) {
            statString = myStatsDescriptions[stat];
        }

        return statString;
    }

    // Returns the stat size
    final static public int getStatSize()
    {
        return myStatSize;
    }

    // Return the value of the specified stat
    final public long getStat(int stat)
    {
        int value = 0;

        if ((stat >= 0) && (stat < myStatSize)) {
            // An index outside the range reads as 0.
            value = myStats[stat].get();
        }

		/*
		 * Convert the integer to unsigned long before returning it.
		 */
        return (value & 0xFFFFFFFFL);
    }

    /**
     * Resets the specified stat
     * 
     * @param stat
     *        - The stat index to reset
     */
    final public void reset(int stat)
    {
        setStat(stat, 0);
    }

    // Reset all of the stats
    final public void resetAll()
    {
        for (int i = 0; i < myStatSize; i++) {
            myStats[i].set(0);
        }
    }

    /**
     * Set the specified stat to the supplied value;
     * 
     * @param stat
     *        - The stat index to set
     * @param val
     *        - The integer value to set the stat to
     */
    final public void setStat(int stat, int val)
    {
        // Indexes outside the range are ignored here and in the other update methods.
        if ((stat >= 0) && (stat < myStatSize)) {
            myStats[stat].set(val);
        }
    }

    /**
     * Increment the specified stat
     * 
     * @param stat
     *        - The stat index to increment
     */
    final public void incrStat(int stat)
    {
        if ((stat >= 0) && (stat < myStatSize)) {
            myStats[stat].incrementAndGet();
        }
    }

    /**
     * Decrement the specified stat
     * 
     * @param stat
     *        - The stat index to decrement
     */
    final public void decrStat(int stat)
    {
        if ((stat >= 0) && (stat < myStatSize)) {
            // Only a positive count is decremented, so a zero count stays zero. The check and the
            // decrement are one atomic step.
            myStats[stat].updateAndGet(value -> (value > 0) ? value - 1 : value);
        }
    }

    /**
     * Add the specified value to the specified stat
     * 
     * @param stat
     *        - The stat index to add the value to
     * @param val
     *        - The value to add
     */
    final public void addStat(int stat, int val)
    {
        if ((stat >= 0) && (stat < myStatSize)) {
            // A negative val subtracts. Sums wrap in the same way as increments.
            myStats[stat].addAndGet(val);
        }
    }
}
