package com.dortevan.reliablemulticast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * This class receives multicast datagram packets on specified address and port.The multicast IP and port refer to a group.
 * So multiple senders may send the packets on the same iP and port and the receiver will receive packets from all of the senders.
 * Senders must stamp the packets with a session id to identify them.
 */
public class MulticastReceiver implements Runnable
{
    /*
     * Hash map used to temporarily hold out of sequence packets before they can be put on the packet processors queue.
     * The key is the packet sequence number and value is a string representation of the packet data section.
     */
    private ConcurrentHashMap<Integer, String> myPackets;

    // Configuration information
    private ConfigInfoBean myConfigInfo;

    // Multicast IP
    private InetAddress myMulticastAddress;

    // Multicast socket
    private MulticastSocket mySocket;

    // Runs the multicast receiver
    private Thread myMulticastReceiver;

    // Processes the packets received over multicast
    private PacketProcessor myPacketProcessor;

    // Makes requests to the cache for the missing packets
    private TCPBackChannel myTCPReceiver;

    /*
     * Maximum size of the hash map.Used in determining when to drop out of sequence packets. The max size is determined by the memory required to hold the maximum number of out of sequence
     * packets before they are put on the packet processors queue.
     */
    private int myMaxHashMapSize;

    // Determines whether the multicast receiver is running
    private AtomicBoolean myRunningFlag;

    // Suspends the thread without shutting it down
    private AtomicBoolean mySuspendFlag;

    // Set by suspendReceiver(), so that the next packet accepted starts a new sequence even when
    // no packet was read while suspended
    private AtomicBoolean myResetSeqFlag;

    // Session id of the current sender
    private AtomicInteger mySessionId;

    // Holds statistics
    private MulticastReceiverStats myMulticastRecStats;

    // ProcessFeedInfo
    private ProcessFeedInfo myVhayuFeedTokenInfo;

    /**
     * Constructor - Initialises all of the data
     */
    public MulticastReceiver(ConfigInfoBean configInfo, ProcessFeedInfo vFeedInfo)
    {
        // The constructor only stores settings and builds the map. No socket or thread exists
        // until startReceiver() runs init().
        myVhayuFeedTokenInfo = vFeedInfo;
        myConfigInfo = configInfo;

        myMaxHashMapSize = configInfo.getPacketHashMapSize();

        // A configured size of zero or less leaves the map unbounded and makes isMapFull() always
        // false. 100000 is then only the initial capacity.
        if (myMaxHashMapSize > 0) {
            myPackets = new ConcurrentHashMap<Integer, String>(myMaxHashMapSize, 0.75f, 2);
        } else {
            myPackets = new ConcurrentHashMap<Integer, String>(100000, 0.75f, 2);
        }

        myRunningFlag = new AtomicBoolean(false);
        // The receiver starts suspended, so packets read before resumeReceiver() or
        // startReceiver(false) are dropped.
        mySuspendFlag = new AtomicBoolean(true);
        myResetSeqFlag = new AtomicBoolean(false);

        // -1 means no session has been seen since the last start.
        mySessionId = new AtomicInteger(-1);

        myMulticastRecStats = configInfo.getMulticastReceiverStats();
    }

    /**
     * Call this method to initialise and start the receiver in either in suspended mode or running mode. If the receiver is in suspended mode, then the resume receiver method must be called to
     * start receiving multicast packets. This method calls the receiver init() method.
     * 
     * @see resumeReceiver()
     */
    synchronized public void startReceiver(boolean suspend) throws Exception
    {
        boolean wasRunning = myRunningFlag.get();

        try {
            init();
        } catch (Exception e) {
            // A second start is refused and leaves the running receiver as it is.
            if (wasRunning) {
                throw e;
            }
            // If init() fails, the flags are put back to stopped and suspended so that a later
            // startReceiver() can try again.
            myRunningFlag.set(false);
            mySuspendFlag.set(true);
            throw e;
        }

        // The requested suspend state is applied only after init() succeeds. init() itself always
        // leaves the receiver suspended.
        mySuspendFlag.set(suspend);
    }

    /**
     * Overloading of the start receiver method. In this case, the receiver is started in a running state unless an exception is thrown.
     * 
     * @see startReceiver()
     */
    synchronized public void startReceiver() throws Exception
    {
        startReceiver(false);
    }

    /**
     * Initialises the threads and sockets. An exception is thrown if any of the following conditions occur: 1. Supplied multicast or local IPs are not valid 2. Unable to join multicast group 3.
     * Unable to create threads
     */
    private final void init() throws Exception
    {
        Logger myLogger = myConfigInfo.getLogger();

        if (myRunningFlag.get()) {
            if (myLogger != null) {
                myLogger.error("Multicast Receiver is already running");
            }
            throw new Exception("Multicast Receiver is already running");
        }

        if (myLogger != null) {
            myLogger.info("Starting multicast receiver");
        }

        // Packets left over from a previous run would otherwise be handed to the new packet
        // processor.
        myPackets.clear();

        mySessionId.set(-1);

        myMulticastAddress = InetAddress.getByName(myConfigInfo.getMulticastIP());

        if (!myMulticastAddress.isMulticastAddress()) {
            if (myLogger != null) {
                myLogger.error("Multicast IP is invalid");
            }

            throw new Exception("Multicast IP is invalid");
        }

        mySocket = new MulticastSocket(myConfigInfo.getMulticastPort());

        try {
            // The interface must be set before joinGroup() below, so that the group is joined on
            // the local IP from the configuration.
            mySocket.setInterface(InetAddress.getByName(myConfigInfo.getLocalIP()));
        } catch (Exception localipex) {
            mySocket.close();

            if (myLogger != null) {
                myLogger.error(localipex.getMessage());
                myLogger.error("Failed to set network interface. Local IP is invalid");
            }

            throw new Exception("Failed to set network interface. Local IP is invalid");
        }

        mySocket.setReuseAddress(true);
        // A receive() that gets no packet returns after 5 s, so run() checks the running flag at
        // least that often. Shutdown therefore waits up to about 5 s for the join.
        mySocket.setSoTimeout(5000);

        int sockBuffSize = myConfigInfo.getMulticastSocketBuffSize();

        if (sockBuffSize <= 0) {
            mySocket.setReceiveBufferSize(1048576); // Default Size 1 MB
        } else {
            mySocket.setReceiveBufferSize(sockBuffSize);
        }

        // The running flag must be set before run() starts, or its loop would exit at once.
        // Suspend stays set until startReceiver() applies the caller's choice.
        myRunningFlag.set(true);
        mySuspendFlag.set(true);

        myPacketProcessor = new PacketProcessor(myConfigInfo, myVhayuFeedTokenInfo, myPackets);
        myPacketProcessor.setPriority(Thread.MAX_PRIORITY);
        myTCPReceiver = new TCPBackChannel(myConfigInfo, this);
        myTCPReceiver.setPriority(Thread.MAX_PRIORITY);
        myMulticastReceiver = new Thread(this, "MulticastReceiver");
        myMulticastReceiver.setPriority(Thread.MAX_PRIORITY);

        // The threads start in this order with 1 s pauses, so init() takes at least 3 s. The group
        // is joined only after all three threads are running.
        myPacketProcessor.start();
        Utility.sleep(1000);
        myTCPReceiver.start();
        Utility.sleep(1000);
        myMulticastReceiver.start();
        Utility.sleep(1000);

        try {
            mySocket.joinGroup(myMulticastAddress);
        } catch (IOException multicastex) {
            // The running flag is already true here, so shutdownReceiver() really stops the
            // threads started above.
            shutdownReceiver();

            if (myLogger != null) {
                myLogger.error(multicastex.getMessage());
                myLogger.error("Unable to join multicast group. Check the IP addresses");
            }

            throw multicastex;
        }

        // The threads have had their pauses to start. Any one that has already died makes the
        // whole start fail and undoes it.
        if (!myPacketProcessor.getFeedProcessorRunningStatus() || !myPacketProcessor.isAlive() || !myTCPReceiver.isAlive() || !myMulticastReceiver.isAlive()) {
            shutdownReceiver();

            if (myLogger != null) {
                myLogger.error("Failed to create threads");
            }

            throw new Exception("Failed to create threads");
        }
    }

    /*
     * Shuts down multicast receiver, TCP backchannel and packet processor
     */
    synchronized public void shutdownReceiver()
    {
        Logger myLogger = myConfigInfo.getLogger();

        if (myRunningFlag.get()) {
            if (myLogger != null) {
                myLogger.info("Shutting down multicast receiver");
            }

            // Clearing the flag makes run() exit after its current receive() returns. The socket
            // is closed only after the join, not to break the wait.
            myRunningFlag.set(false);

            try {
                myMulticastReceiver.join();
            } catch (InterruptedException e) {
                if (myLogger != null) {
                    myLogger.warn(e.getMessage());
                }
            }

            try {
                // A failure to leave the group is ignored so that the socket, back channel and
                // processor are still shut down.
                mySocket.leaveGroup(myMulticastAddress);
            } catch (Exception e) {
            }

            mySocket.close();

            myTCPReceiver.shutdown();

            myPacketProcessor.shutdownPacketProcessor();
        } else {
            if (myLogger != null) {
                myLogger.info("Multicast receiver is not running");
            }
        }
    }

    public boolean isRunning()
    {
        return myRunningFlag.get();
    }

    /**
     * Suspends the multicast receiver and TCP back channel Does not shut them down
     */
    synchronized public void suspendReceiver()
    {
        Logger myLogger = myConfigInfo.getLogger();

        if (myRunningFlag.get()) {
            if (myLogger != null) {
                myLogger.info("Suspending multicast receiver");
            }

            // run() sees this flag on the next packet it reads. It then clears the sequence
            // tracking and the back-channel queue once. The reset flag makes the first packet
            // accepted after resumeReceiver() start a new sequence.
            mySuspendFlag.set(true);
            myResetSeqFlag.set(true);

            myTCPReceiver.suspendTCP();
        } else {
            if (myLogger != null) {
                myLogger.info("Multicast receiver is not running");
            }
        }
    }

    /**
     * Restarts the multicast receiver allowing it to process packets Can only be called if the multicast receiver is running
     */
    synchronized public void resumeReceiver()
    {
        Logger myLogger = myConfigInfo.getLogger();

        if (myRunningFlag.get()) {
            if (myLogger != null) {
                myLogger.info("Resuming multicast receiver");
            }

            // Data from the previous session is flushed before packets are accepted again, and the
            // processor then waits for the first packet that run() accepts. The caller blocks,
            // holding this object's lock, until the flush is over.
            myPacketProcessor.setStartPacket(-1);
            myPacketProcessor.flushDataFromOldSession();

            while (myPacketProcessor.isFlushDataFromOldSessionOn()) {
                Utility.sleep(0, 100);
            }

            myTCPReceiver.resumeTCP();

            mySuspendFlag.set(false);
        } else {
            if (myLogger != null) {
                myLogger.info("Multicast receiver is not running");
            }
        }
    }

    /**
     * Returns the current session id
     */
    final int getCurrentSessionId()
    {
        return mySessionId.get();
    }

    /**
     * Determines whether a packet has arrived at the multicast receiver
     * 
     * @param seq
     *        - packet sequence number
     */
    final boolean hasPacketArrived(long seq)
    {
        // Keys are the low 32 bits of the sequence, the same as in addToMap(). For example,
        // 0xFFFFFFFF is stored under -1.
        return myPackets.get((int) seq) != null;
    }

    /**
     * Determines if the hash map is full
     * 
     * @return true if the hashmap is full; false if it is not
     */
    final boolean isMapFull()
    {
        boolean retVal = false;

        // A configured size of zero or less means there is no limit.
        if (myMaxHashMapSize > 0) {
            retVal = myPackets.size() >= myMaxHashMapSize;
        }

        return retVal;
    }

    /**
     * Adds a packet to the hash map
     * 
     * @param seq
     *        - packet sequence number
     * @param data
     *        - data section of the packet
     */
    final void addToMap(long seq, String data)
    {
        /*
         * Try to put the packet into the hash map. Will return a value if one exists already for the key (packet sequence number).
         */
        if (myPackets.put((int) seq, data) != null) {
            // Increment the discarded packet stat
            if (myMulticastRecStats != null) {
                // A duplicate sequence number replaces the stored data with the newer copy and is
                // counted as discarded.
                myMulticastRecStats.incrStat(MulticastReceiverStats.myDiscardedPackets);
            }
        }
    }

    /**
     * The main method. Listens for multicast datagram packets (65000 bytes max). Packets are expected to have a fixed length header containing packet control, session id, packet sequence
     * number and packet length. Packets are filtered for corruption and duplicates. If there is a sequence break, then the missing packets are passed to the TCP back channel to be requested
     * from the cache. Each accepted packet is stored in the hash map.
     */
    public void run()
    {
        long packetSeq = 0;
        // -1 means no packet has been accepted since the start or the last suspension. The next
        // packet then starts a new sequence and session.
        long lastPacketSeq = -1;

        int prevSessionId = -1;
        int packetLength = -1;
        InetAddress prevBackChannelIP = null;

        PacketHeader pktHdr;
        Logger myLogger = myConfigInfo.getLogger();
        pktHdr = new PacketHeader();

        // Initialise the buffer for the packet
        byte[] buf = new byte[PacketHeader.myMaxPktBytes];

        // Datagrams longer than the buffer are cut to 65000 bytes. They then fail the length check
        // below.
        DatagramPacket packet = new DatagramPacket(buf, PacketHeader.myMaxPktBytes);

        while (myRunningFlag.get()) {
            try {
                // receive() shrinks the packet length to the last datagram's size. Resetting the
                // data restores the full 65000-byte length before each read.
                packet.setData(buf);
                mySocket.receive(packet);
            } catch (SocketTimeoutException exp) {
                // No packet within the timeout; check the running flag again
                continue;
            } catch (Exception e) {
                // Read errors are counted only while not suspended. The short pause keeps a
                // failing socket from making the loop spin.
                if (!mySuspendFlag.get()) {
                    if (myMulticastRecStats != null) {
                        myMulticastRecStats.incrStat(MulticastReceiverStats.myMulticastReadErr);
                    }
                }

                Utility.sleep(0, 1000);
                continue;
            }

            // While suspended, packets are read and dropped. The first packet read while suspended
            // resets the sequence state, and the >= 0 check makes that happen only once.
            if (mySuspendFlag.get()) {
                if (lastPacketSeq >= 0) {
                    lastPacketSeq = -1;
                    myPacketProcessor.setStartPacket(lastPacketSeq);
                    myTCPReceiver.clearQueue();

                    if (myLogger != null) {
                        myLogger.info("Multicast receiver has been suspended");
                    }
                }
            } else {
                // A suspension that ended before a packet was read still starts a new sequence.
                if (myResetSeqFlag.getAndSet(false)) {
                    lastPacketSeq = -1;
                }

                if (myMulticastRecStats != null) {
                    myMulticastRecStats.incrStat(MulticastReceiverStats.myMulticastRead);
                }
                
                int receivedLength = packet.getLength();

                // A datagram must hold at least the 24-byte header.
                if (receivedLength == 0) {
                    if (myMulticastRecStats != null) {
                        myMulticastRecStats.incrStat(MulticastReceiverStats.myMulticastReadZero);
                    }

                    continue;
                } else if (receivedLength < PacketHeader.myHeaderLength) {
                    if (myMulticastRecStats != null) {
                        myMulticastRecStats.incrStat(MulticastReceiverStats.myMulticastReadShort);
                    }

                    continue;
                }

                byte[] data = packet.getData();

                // The header is read in place from the receive buffer, so pktHdr reflects only the
                // current datagram.
                pktHdr.setHeader(data);

                // Make sure that the packet is a valid (non-corrupted)
                if (pktHdr.getEye() != PacketHeader.kTBPacketHeaderSignature) {
                    if (myLogger != null) {
                        myLogger.debug("Invalid packet header in multicast receiver");
                    }

                    continue;
                }

                int control = pktHdr.getControl();

                // Session dump and remove commands are skipped before any length or sequence
                // checks.
                if ((PacketHeader.TBPACKET_CMD_DumpSessions == control) || (PacketHeader.TBPACKET_CMD_RemoveSession == control)) {
                    // We ignore dump session or remove session packets
                    continue;
                }

                packetLength = pktHdr.getPacketLength();
                packetSeq = pktHdr.getPacketSeq();

                // The length field must match the payload exactly. For example, a 124-byte
                // datagram must declare a length of 100.
                if (packetLength != (receivedLength - PacketHeader.myHeaderLength)) {
                    if (myMulticastRecStats != null) {
                        myMulticastRecStats.incrStat(MulticastReceiverStats.myMulticastReadBadLen);
                    }

                    continue;
                }

                /*
                 * The source of the packet can be identified by its session id and cache ip in the packet header. We reduce checking by comparing the session id by that of the last packet
                 * received.
                 */
                InetAddress backChannelIP = pktHdr.getBackChannelInetAddr();

                /*
                 * Determines whether we have received at least one packet
                 */
                if (lastPacketSeq >= 0) {
                    // Session and sender are compared only once a packet has been accepted since
                    // the start or suspension.
                    int sessionId = pktHdr.getSessionId();

                    /*
                     * Determines if the session id and the back channel ip match the previous ones. This prevents multiple packets from the same session flushing the packet processors data
                     */
                    if ((prevSessionId == sessionId) && backChannelIP.equals(prevBackChannelIP)) {
                        /*
                         * The second condition is used to discard out of order packets
                         */
                        if ((packetSeq > lastPacketSeq) || ((lastPacketSeq - packetSeq) >= 4000000000L)) {
                            // Sequence numbers wrap at 32 bits, so 0 follows 0xFFFFFFFF. The
                            // 4000000000 test above treats a large backward step as a wrap. For
                            // example, last 0xFFFFFFF0 followed by 5 is a difference of
                            // 4294967275, so the packet is accepted.
                            long startSeq = (lastPacketSeq == 0xFFFFFFFFL) ? 0 : lastPacketSeq + 1;

                            if (startSeq != packetSeq) {
                                long endSeq = (packetSeq == 0) ? 0xFFFFFFFFL : packetSeq - 1;

                                // The gap is requested as an inclusive range. For example, last 10
                                // and new 14 request 11..13. Last 0xFFFFFFFE and new 0 request
                                // 0xFFFFFFFF..0xFFFFFFFF.
                                myTCPReceiver.addMissingPackets(backChannelIP, prevSessionId, startSeq, endSeq);
                            }
                        } else {
                            /*
                             * Increment the discarded packet stat
                             */
                            if (myMulticastRecStats != null) {
                                // Repeated or late packets from the same session are dropped here.
                                // Missing data is recovered only through the back channel.
                                myMulticastRecStats.incrStat(MulticastReceiverStats.myDiscardedPackets);
                            }

                            continue;
                        }
                    } else {
                        // A new session id or back-channel IP starts a new stream. Pending
                        // requests are dropped, and the processor restarts at this packet after
                        // the old data is flushed. No gap is requested.
                        prevSessionId = sessionId;
                        prevBackChannelIP = backChannelIP;
                        mySessionId.set(prevSessionId);

                        myTCPReceiver.clearQueue();

                        // Reset the start packet sequence number in the processor
                        myPacketProcessor.setStartPacket(packetSeq);
                        myPacketProcessor.flushDataFromOldSession();

                        while (myPacketProcessor.isFlushDataFromOldSessionOn()) {
                            Utility.sleep(0, 100);
                        }
                    }
                } else {
                    // Set the pkt seq as that of the first packet.
                    prevSessionId = pktHdr.getSessionId();

                    prevBackChannelIP = backChannelIP;

                    mySessionId.set(prevSessionId);

                    myPacketProcessor.setStartPacket(packetSeq);
                }

                // Add the packet to the hash map
                try {
                    // The sequence is recorded before the conversion, so a packet whose data
                    // cannot be converted still advances it.
                    lastPacketSeq = packetSeq;

                    // US-ASCII is supported on every Java platform, so the catch below is not
                    // expected to run.
                    addToMap(packetSeq, new String(data, PacketHeader.myHeaderLength, packetLength, "US-ASCII"));

                    // Increment the appropriate stats
                    if (myMulticastRecStats != null) {
                        myMulticastRecStats.incrStat(MulticastReceiverStats.myAllPacketsRecv);
                        // Byte counts include the 24-byte header.
                        myMulticastRecStats.addStat(MulticastReceiverStats.myMulticastReadLen, (PacketHeader.myHeaderLength + packetLength));
                        myMulticastRecStats.addStat(MulticastReceiverStats.myAllBytesRecv, (PacketHeader.myHeaderLength + packetLength));
                    }
                } catch (UnsupportedEncodingException e) {
                    if (myLogger != null) {
                        myLogger.warn(e.getMessage());
                        myLogger.warn("Unable to convert packet data to string");
                    }
                }
            }
        }

        if (myLogger != null) {
            myLogger.info("Multicast receiver shut down");
        }
    }
}
