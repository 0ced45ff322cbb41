package com.dortevan.reliablemulticast;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class allows the contents of a packet header to be manipulated
 */
class PacketHeader
{
    /*
     * Maximum packet size in bytes
     */
    static int myMaxPktBytes = 65000;

    /*
     * Length of the packet header
     */
    static int myHeaderLength = 24;

    /*
     * Packet header signature
     */
    static int kTBPacketHeaderSignature = 0xAA77;

    // Cache request control byte
    static byte TBPACKET_CacheRequest = (byte) '\3';
    
    // Cache response control byte
    static byte TBPACKET_CacheResponse = (byte) '\2';

    static byte TBPACKET_CMD_DumpSessions = (byte) '\7';

    static byte TBPACKET_CMD_RemoveSession = (byte) '\6';

    /*
     * Holds the received packet header
     */
    private byte[] myHeaderData;

    /*
     * Constructor
     */
    PacketHeader(byte[] header)
    {
        myHeaderData = header;
    }

    // Default constructor
    PacketHeader()
    {
        myHeaderData = null;
    }

    /*
     * Set the packet header data
     */
    final void setHeader(byte[] header)
    {
        myHeaderData = header;
    }

    /*
     * Get the packet header
     */
    final byte[] getBytes()
    {
        return myHeaderData;
    }

    // Get an integer from a portion of a byte array
    static final int getIntFromBytes(byte buf[], int start, int end)
    {
        int result = 0;

        /*
         * If the input values are corrupt we send back zero
         */
        if (buf != null && end < buf.length) {
            for (int i = start, offset = 0; i <= end; i++, offset++) {
                // Bytes are little-endian, with the byte at start being the least significant. For
                // example, bytes 0x77, 0xAA give 0xAA77.
                result += (buf[i] & 0xFF) << (8 * offset);
            }
        }

        return result;
    }

    /*
     * Get the bytes from an integer
     */
    static final byte[] getBytesFromInt(int number, int bytes)
    {
        byte[] returnBytes = new byte[bytes];

        for (int i = 0; i < bytes; i++) {
            returnBytes[i] = ((byte) ((number >> (8 * i)) & 0xFF));
        }

        return returnBytes;
    }

    // Get the control type for the packet
    final int getControl()
    {
        // Header layout: 0-1 signature, 2 control, 4-7 sequence, 8-11 session id, 12-15
        // back-channel IPv4, 16-19 payload length, 20-23 sender IPv4. The control byte is
        // sign-extended, as are the byte constants it is compared with.
        return myHeaderData[2];
    }

    // Get the eye
    final int getEye()
    {
        return getIntFromBytes(myHeaderData, 0, 1);
    }

    /*
     * Get the length from the header
     */
    final int getPacketLength()
    {
        // A length with its top bit set reads as negative and so never matches a received size.
        return getIntFromBytes(myHeaderData, 16, 19);
    }

    /*
     * Get the packet sequence number from the header
     */
    final long getPacketSeq()
    {
        // The mask keeps the sequence in 0..4294967295.
        return (getIntFromBytes(myHeaderData, 4, 7) & 0xFFFFFFFFL);
    }

    /*
     * Get the session id
     */
    final int getSessionId()
    {
        return getIntFromBytes(myHeaderData, 8, 11);
    }

    // Get the back channel inet address for the packet
    final InetAddress getBackChannelInetAddr()
    {
        InetAddress backChannelAddr = null;

        byte[] ipByteArray = new byte[4];

        // The header array must hold at least 16 bytes, or arraycopy throws.
        System.arraycopy(myHeaderData, 12, ipByteArray, 0, 4);

        try {
            // A 4-byte array always gives an IPv4 address, so the catch is not reached.
            backChannelAddr = InetAddress.getByAddress(ipByteArray);
        } catch (UnknownHostException unknownHostEx) {
        }

        return backChannelAddr;
    }

    // Get the sender inet address for the packet
    final InetAddress getSenderInetAddr()
    {
        InetAddress senderAddr = null;

        byte[] ipByteArray = new byte[4];

        System.arraycopy(myHeaderData, 20, ipByteArray, 0, 4);

        try {
            senderAddr = InetAddress.getByAddress(ipByteArray);
        } catch (UnknownHostException unknownHostEx) {
        }

        return senderAddr;
    }

    // Set on each byte represented by an integer
    static final void setBytesFromInt(byte[] buf, int start, int end, int value)
    {
        /*
         * Perform bounds checking.If there is insufficient space in the buffer, we do nothing.
         */
        if (end < buf.length) {
            // If end is past the buffer, nothing is written.
            for (int i = start, offset = 0; i <= end; i++, offset++) {
                buf[i] = (byte) ((value >> (8 * offset)) & 0xFF);
            }
        }
    }

    /*
     * Create a backchannel header
     */
    final static PacketHeader getBackChannelHeader(long pktSeq)
    {
        PacketHeader header = new PacketHeader(new byte[myHeaderLength]);

        // The cast keeps the low 32 bits of the sequence. All fields not set here stay zero.
        setBytesFromInt(header.myHeaderData, 4, 7, (int) pktSeq);
        setBytesFromInt(header.myHeaderData, 0, 1, kTBPacketHeaderSignature);

        header.myHeaderData[2] = TBPACKET_CacheRequest;

        return header;
    }
}
