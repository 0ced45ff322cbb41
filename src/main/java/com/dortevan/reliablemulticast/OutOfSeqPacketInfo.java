package com.dortevan.reliablemulticast;

import java.net.InetAddress;

/**
 * This class stores information on out of sequence packets
 */
class OutOfSeqPacketInfo
{
    /* 
     * Session id of the sender of the packets.
     */
    int mySessionId;
    
    /* 
     * The value of the sequence number for the packet that 
     * starts the range.
     */
    long myStartPacketSequence;
    
    /* 
     * The sequence number for the packet that ends the 
     * range. 
     */
    long myEndPacketSequence;
    
    /* 
     * Inet address of the back channel to which we can 
     * connect to.
     */
    InetAddress myInetAddress;
    
    /**
     * Construtor setting the parms 
     */
    OutOfSeqPacketInfo( InetAddress inetAddress, int sessionId,
            long startPacketSequence, long endPacketSequence )
    {
        myInetAddress = inetAddress;
        mySessionId = sessionId;
        myStartPacketSequence = startPacketSequence;
        myEndPacketSequence = endPacketSequence;
    }
    
    /**
     * Constructor for empty object
     */
    OutOfSeqPacketInfo( )
    {
        myInetAddress = null;
        // -1 in each number field and a null address mark an object that holds no range.
        mySessionId = -1;
        myStartPacketSequence = -1;
        myEndPacketSequence = -1;
    }
}
