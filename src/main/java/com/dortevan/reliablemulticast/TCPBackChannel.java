/*
 * Recovers multicast packets that never arrived by requesting them one at a time over TCP.
 * addMissingPackets queues sequence ranges; run takes each range, skips sequences the receiver
 * already holds and calls getPacket, which sends a request header and reads back a header and
 * body. Recovered text, or an empty string for a sequence given up on, goes into the receiver
 * through addToMap. One socket stays open and is reused while the sender address and session are
 * unchanged. suspendTCP makes queued ranges drain without requests until resumeTCP, and shutdown
 * ends the run loop.
 */
package com.dortevan.reliablemulticast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

class TCPBackChannel extends Thread {
	private ConfigInfoBean myConfigInfo = null;
	private MulticastReceiver myMulticastReceiverObj = null;
	
	/**
	 * Address and session the open socket was connected for; getPacket closes the socket once
	 * either differs from the current request.
	 */
	private InetAddress myInetAddress  = null;
	private int         mySessionId  = 0;

	private InetAddress myLocalInetAddress  = null;
	
	/**
	 * Unbounded queue of inclusive sequence ranges, filled by addMissingPackets and consumed by
	 * run.
	 */
	private BlockingQueue<OutOfSeqPacketInfo> myOutOfSeqPackInfoQ = null;

	private Socket myClientSocket = null;
	
	private DataOutputStream myOutStream = null;
	private DataInputStream myInputStream = null;

	private AtomicBoolean myRunningFlag = null;
	/**
	 * While set, getPacket returns -1 without trying, so run abandons each range at its first
	 * missing packet without recording anything.
	 */
	private AtomicBoolean mySuspendedFlag  = null;

	private MulticastReceiverStats myMulticastRecStats = null;

	TCPBackChannel( ConfigInfoBean configInfo, MulticastReceiver multicastReceiverObj) throws IOException {

		myConfigInfo          = configInfo;
		myMulticastReceiverObj  = multicastReceiverObj;		

		myOutOfSeqPackInfoQ = new LinkedBlockingQueue<OutOfSeqPacketInfo>();
		myRunningFlag  	      = new AtomicBoolean( false);
		mySuspendedFlag       = new AtomicBoolean( false);

		myLocalInetAddress =  InetAddress.getByName( myConfigInfo.getLocalIP());
		myMulticastRecStats = configInfo.getMulticastReceiverStats();
	}

	/**
	 * Clears myClientSocket in every path, so the next getPacket opens a fresh connection; does
	 * nothing when no socket is open.
	 */
	private final void closeSocket() {

		if( myClientSocket != null) {

			try {

				myClientSocket.shutdownInput();
				myClientSocket.shutdownOutput();
				myClientSocket.close();
				myInputStream.close();
				myOutStream.close();

				myClientSocket = null;
			}
			catch( Exception ex) {

				// shutdownInput() throws on a socket that never connected, so it is closed here.
				try {

					myClientSocket.close();
				}
				catch( IOException closeEx) {
				}

				myClientSocket = null;
			}
		}
	}

	final void shutdown() {
		
		Logger log= myConfigInfo.getLogger();
    	
		if( log != null) {

			log.info( "Shutting down TCP back channel thread");
		}

		myRunningFlag.set( false);
		// The extra entry wakes run if it is blocked in take(), so it reaches the cleared running
		// flag.
		myOutOfSeqPackInfoQ.offer( new OutOfSeqPacketInfo());
	}
	
	final void suspendTCP() {
		
		Logger log= myConfigInfo.getLogger();
    	
		if( log != null) {

			log.info( "Suspending TCP back channel");
		}

		mySuspendedFlag.set( true);
	}
	
	final void resumeTCP() {
		
		Logger log= myConfigInfo.getLogger();
    	
		if( log != null) {

			log.info( "Resuming TCP back channel thread");
		}

		mySuspendedFlag.set( false);
	}

	/**
	 * Fetches one packet into the buffer, header at index 0 and body right after it, retrying on
	 * connect, send and read errors. Returns the body length on success, -1 when the caller's
	 * session is stale or the loop is never entered, -2 after the retry timeout, -3 when the
	 * receiver's map is full and -4 for a reply of the wrong kind or sequence.
	 */
	private final int getPacket( InetAddress inetAddress, int sessionId, long packetSequence, byte[] packet) {
		PacketHeader backChanHeader = PacketHeader.getBackChannelHeader( packetSequence);
		PacketHeader responseHeader      = new PacketHeader();

		long startTime = System.currentTimeMillis();
		int pktLen = -1;

		while( myRunningFlag.get() && !mySuspendedFlag.get()) {
			pktLen = -1;

			// The timeout covers every retry for this one sequence, measured from entry with
			// currentTimeMillis.
			if( (System.currentTimeMillis() - startTime) > myConfigInfo.getBackChannelRetryTimeOut()) {

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myCacheConnectTimeOut);
				}

				pktLen = -2;
				closeSocket();

				break;
			}

			// Read once per pass so the stale-socket check and the stale-caller check below agree.
			int latestSessionId = myMulticastReceiverObj.getCurrentSessionId();

			if( myClientSocket != null) {


				if( !myInetAddress.equals( inetAddress) || mySessionId != latestSessionId) {

					// Close socket as it has stale data
					if( myMulticastRecStats != null) {

						myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelMisMatch);
					}

					closeSocket();
				}
			}

			// The caller's session is stale, so it gets -1, with or without an open socket.
			if( latestSessionId != sessionId) {

				// Session was reset so return without getting packet
				break;
			}

			if( myMulticastReceiverObj.isMapFull()) {

				// Receive queue full, so no point in requesting for packet
				pktLen = -3;

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myPacketMissOnMapFull);
				}

				break;
			}

			if( myClientSocket == null) {

				try {


					myClientSocket = new Socket();
					myClientSocket.setSoLinger( false, 0);
					myClientSocket.bind( new InetSocketAddress( myLocalInetAddress, 0));
					// The server is reached at the sender's address on the multicast port plus
					// one, from the configured local IP and an ephemeral port.
					myClientSocket.connect( new InetSocketAddress( inetAddress, myConfigInfo.getMulticastPort() + 1));

					myOutStream = new DataOutputStream( myClientSocket.getOutputStream());
					myInputStream = new DataInputStream( myClientSocket.getInputStream());

					if( myMulticastRecStats != null) {

						myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelOpen);
					}

					// Recorded so later calls for the same address and session reuse this
					// connection.
					myInetAddress = inetAddress;
					mySessionId = sessionId;
				}
				catch( Exception ex) {

					if( myMulticastRecStats != null) {

						myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelOpenFail);
					}

					closeSocket();
					// Pause before retrying so a refused connection is not hammered in a tight
					// loop.
					Utility.sleep( 500);

					continue;
				}
			}


			try {

				myOutStream.write( backChanHeader.getBytes(), 0, PacketHeader.myHeaderLength);
				myOutStream.flush();

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelSend);
				}
			}

			catch( Exception ex) {

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelSendFail);
				}

				closeSocket();
				Utility.sleep( 1000);

				continue;
			}

			try {

				// The header is read into the start of the shared buffer, which run sized to
				// myMaxPktBytes.
				myInputStream.readFully( packet, 0, PacketHeader.myHeaderLength);
			}
			catch( Exception ex) {

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelRecvFail);
				}

				closeSocket();
				continue;
			}

			responseHeader.setHeader( packet);
			pktLen = responseHeader.getPacketLength();

			// A wrong signature, or a body that would not fit after the header in myMaxPktBytes,
			// means the stream cannot be parsed further, so the socket is dropped and the request
			// retried.
			if( responseHeader.getEye() != PacketHeader.kTBPacketHeaderSignature || (pktLen + PacketHeader.myHeaderLength) > PacketHeader.myMaxPktBytes) {

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelDataErr);
				}

				closeSocket();
				Utility.sleep( 1000);

				continue;
			}

			try {

				// The body is placed directly after the header, and its length is what this method
				// returns.
				myInputStream.readFully( packet, PacketHeader.myHeaderLength, pktLen);
			}
			catch( Exception ex) {

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelRecvFail);
				}

				closeSocket();
				continue;
			}

			// A complete reply for another sequence or of another control type ends the attempt as
			// -4 but keeps the socket open.
			if( responseHeader.getControl() != PacketHeader.TBPACKET_CacheResponse || responseHeader.getPacketSeq() != packetSequence) {

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelFail);
				}

				pktLen = -4;
			}
			else {

				if( myMulticastRecStats != null) {

					myMulticastRecStats.incrStat( MulticastReceiverStats.myBackChannelRecv);
					myMulticastRecStats.addStat( MulticastReceiverStats.myBackChannelRecvLen, (PacketHeader.myHeaderLength + pktLen));
					myMulticastRecStats.addStat( MulticastReceiverStats.myAllBytesRecv, (PacketHeader.myHeaderLength + pktLen));
				}
			}

			// Any fully read reply, matching or not, ends the retry loop.
			break;
		}

		return pktLen;
	}

	/**
	 * Queues the inclusive range firstPacket to lastPacket for recovery and returns whether it was
	 * queued.
	 */
	final boolean addMissingPackets( InetAddress inetAddress, int sessionId, long firstPacket, long lastPacket) {

		boolean added = myOutOfSeqPackInfoQ.offer( new OutOfSeqPacketInfo( inetAddress, sessionId, firstPacket, lastPacket));
		// LinkedBlockingQueue created without a bound only refuses an entry at Integer.MAX_VALUE
		// items; then every sequence in the range gets an empty string, as a failed fetch in run
		// does.
		if( !added) {

			long packet = firstPacket;

			// Sequence numbers wrap around after 0xFFFFFFFF
			lastPacket = ( lastPacket == 0xFFFFFFFFL ? 0 : lastPacket + 1);

			// With firstPacket 0xFFFFFFFE and lastPacket 0, the bound becomes 1 and the loop
			// covers 0xFFFFFFFE, 0xFFFFFFFF and 0.
			while( packet != lastPacket) {
				myMulticastReceiverObj.addToMap( packet, "");

				if( myMulticastRecStats != null) {
					myMulticastRecStats.incrStat( MulticastReceiverStats.myPacketCacheMiss);
				}

				packet = ( packet == 0xFFFFFFFFL ? 0 : packet + 1);
			}
		}

		return added;
	}

	final void clearQueue() {
		myOutOfSeqPackInfoQ.clear();
	}

	public void run() {

		InetAddress inetAddress = null;

		int sessionId = 0;

		long startPacketSeq = 0;
		long endPacketSeq = 0;
		long packetSeq = 0;

		String data = null;
		
    	Logger log = myConfigInfo.getLogger();
    	
		// One buffer, sized for the largest packet, is reused for every fetch.
		byte[] packet = new byte[ PacketHeader.myMaxPktBytes];
		int numBytesRead = -1;

		OutOfSeqPacketInfo outOfSeqPacketInfo = null;

		myRunningFlag.set( true);

    	if( log!= null) {
    		
    		log.info( "Starting TCP back channel thread");
    	}

		while( myRunningFlag.get()) {
			
			try {
				
				outOfSeqPacketInfo = myOutOfSeqPackInfoQ.take();
			}
			catch( InterruptedException ex) {
				
				continue;
			}

			startPacketSeq = outOfSeqPacketInfo.myStartPacketSequence;
			
			// Skip entries without a valid start sequence
			if( startPacketSeq < 0) {
				
				continue;
			}
			
			inetAddress = outOfSeqPacketInfo.myInetAddress;
			sessionId = outOfSeqPacketInfo.mySessionId;

			// Sequence numbers wrap around after 0xFFFFFFFF
			endPacketSeq = ( outOfSeqPacketInfo.myEndPacketSequence == 0xFFFFFFFFL ? 0 : outOfSeqPacketInfo.myEndPacketSequence + 1);
			
			packetSeq = startPacketSeq;
	    	
            // The range is inclusive; from start 0xFFFFFFFF to end 1 the loop visits 0xFFFFFFFF, 0
            // and 1.
            while( packetSeq != endPacketSeq) {
                
            	// Sequences that arrived after the range was queued are not requested.
            	if( !myMulticastReceiverObj.hasPacketArrived( packetSeq)) {

            		// Get packet from cache server
            		numBytesRead = getPacket( inetAddress, sessionId, packetSeq, packet);
            	
					if( myMulticastRecStats != null) {
						
						myMulticastRecStats.incrStat( MulticastReceiverStats.myPacketCacheAttempts);
					}
					
					if( numBytesRead == -1) {
	       
						// Session id reset or channel stopped, so discard remaining packets
						break;
					}
					else if( numBytesRead == -2 || numBytesRead == -3 || numBytesRead == -4) { 
	        			
						// Timeout, full map or mismatched reply: store an empty string for this
						// sequence and go on to the next one.
						myMulticastReceiverObj.addToMap( packetSeq, "");
						
						if( myMulticastRecStats != null) {
							myMulticastRecStats.incrStat( MulticastReceiverStats.myPacketCacheMiss);
						}
						
						if( log != null) {
					    	
					    	log.debug( "No packet received for packet number " + packetSeq + " through TCP back channel");
					    }
	        		}
	        		else if( numBytesRead > 0){
					    
	        			try {
	        				
							// Only the body is decoded, starting after the header; US-ASCII is a
							// charset every Java platform must support.
							data = new String( packet, PacketHeader.myHeaderLength, numBytesRead, "US-ASCII");

							myMulticastReceiverObj.addToMap( packetSeq, data);
		
							if( myMulticastRecStats != null) {
								
								myMulticastRecStats.incrStat( MulticastReceiverStats.myPacketCacheRecv);
								myMulticastRecStats.incrStat( MulticastReceiverStats.myAllPacketsRecv);
							}
							
							if( log != null) {
	        			    	
	        			    	log.debug( "Received packet number " + packetSeq + " through TCP back channel");
	        			    }
						} 
	        			catch (UnsupportedEncodingException ex) {
	        				
	        				log.warn( ex.getMessage());
							log.warn( "Unable to convert packet data to string");
						}
					}
	        	}
            	
                packetSeq = ( ( packetSeq == 0xFFFFFFFFL ? 0 : packetSeq + 1));
            } // while
		}
	
		// Closed once the loop ends, since getPacket leaves the connection open between requests.
		closeSocket();
	
		if( log != null) {
			
			log.info( "TCP back channel thread shut down");
		}
	}
}
