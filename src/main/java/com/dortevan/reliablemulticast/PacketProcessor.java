/*
 * Delivers a numbered packet stream in order and fans its lines out to worker threads. Another
 * thread fills the shared map with packets keyed by sequence, and setStartPacket tells run where a
 * session begins. run removes packets one sequence at a time, waiting on gaps, and splits each
 * into lines. Every line goes to processFeedLine and, when workers are configured, to the
 * FeedLineProcessor chosen by one of its tokens. A raised flush flag makes run dispatch everything
 * left in the map in one pass, which shutdownPacketProcessor relies on before it stops the
 * workers.
 */
package com.dortevan.reliablemulticast;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

class PacketProcessor extends Thread {
	private ConfigInfoBean myConfigInfo = null;
	
	/**
	 * Packets keyed by sequence number cast to int; run removes each entry as it consumes it, and
	 * a flush empties the map.
	 */
	private ConcurrentHashMap<Integer, String> myPackets = null; 
	private ProcessFeedInfo myVhayuFeedTokenInfo = null;

	private MulticastReceiverStats myMulticastRecStats = null;
	
	private AtomicBoolean myRunningFlag = null;
	/**
	 * First sequence of the current session, or negative while no session is active; written
	 * through setStartPacket and read by run.
	 */
	private AtomicLong myStartPacketToRead = null;
	/**
	 * Raised by other threads to request a flush; run lowers it once the map has been drained,
	 * which is what shutdownPacketProcessor waits for.
	 */
	private AtomicBoolean myFlushDataFromOldSesFlag = null;

	/**
	 * Used as a StringTokenizer delimiter set, so CR and LF each split lines on their own and
	 * empty lines between them are dropped.
	 */
	private String myPacketEndMarkers = null;

	private int myFeedProcThreadCount = 0;
	private int myNextFeedLineProcNum = 0;
	
	/**
	 * Token hash to worker, filled lazily and touched only from run; tokens with equal hash codes
	 * share a worker.
	 */
	private Map<Integer, FeedLineProcessor> myFeedProcThreadMap = null;
	private FeedLineProcessor[] myFeedProcThreadList = null;
	
	
	PacketProcessor( ConfigInfoBean configInfo, ProcessFeedInfo vhayuFeedTokenInfo, ConcurrentHashMap<Integer, String> packets) {
		
		myConfigInfo            = configInfo;
		myVhayuFeedTokenInfo    = vhayuFeedTokenInfo;
		myPackets               = packets;
		myRunningFlag           = new AtomicBoolean( false);
		myFlushDataFromOldSesFlag = new AtomicBoolean(false);
		myStartPacketToRead     = new AtomicLong( -1);
		
		myPacketEndMarkers = "\r\n";

		myFeedProcThreadCount = myConfigInfo.getFeedProcThreadCount();
		myFeedProcThreadMap = new HashMap<Integer, FeedLineProcessor>();
		myFeedProcThreadList = new FeedLineProcessor[ myFeedProcThreadCount];
		myMulticastRecStats = configInfo.getMulticastReceiverStats();
	}
	
	final void setStartPacket(long startPacketToRead) {
		myStartPacketToRead.set( startPacketToRead);
	}

	final void flushDataFromOldSession() {
		myFlushDataFromOldSesFlag.set(true);
	}
	final boolean isFlushDataFromOldSessionOn() {

		return (myFlushDataFromOldSesFlag.get()) ;
	}
	
	final void shutdownPacketProcessor() {

		Logger log = myConfigInfo.getLogger();
		if( log != null) {
			
			log.info( "Flushing data in packet processor thread");
		}
		
		flushDataFromOldSession();
		
		// Spins until run takes up the flush request, so packets still buffered are dispatched
		// before the workers are stopped.
		while (isFlushDataFromOldSessionOn()) {
			Utility.sleep(0, 100);
		}
		
		if( log != null) {
			
			log.info( "Shutting down packet processor thread");
		}

		myRunningFlag.set( false);

		for( int i = 0; i < myFeedProcThreadCount ; i++) {

			myFeedProcThreadList[ i].shutdown();
		}
		
		try {

			// Calling this from run itself would block forever, since a thread cannot join itself.
			join();
		}
		catch( InterruptedException ex) {

			if( log != null) {

				log.warn( ex.getMessage());
			}
		}
	}
	
	final void startFeedLineProcessors() {

		for( int i = 0; i < myFeedProcThreadCount; i++) {
			
			FeedLineProcessor feedLineProc = new FeedLineProcessor( myConfigInfo, myVhayuFeedTokenInfo, i);

			myFeedProcThreadList[ i] = feedLineProc;
			feedLineProc.start();
		}
	}
	
	final boolean getFeedProcessorRunningStatus() {

		for( int i = 0; i < myFeedProcThreadCount; i++) {

			// A slot stays null until startFeedLineProcessors fills it, so this reports false
			// before run starts; with zero workers it reports true.
			if( myFeedProcThreadList[i] == null || !myFeedProcThreadList[i].isAlive())
				return false;
		}

		return true;
	}
	
	private final void clearFeedLineProcessorQueues() {

		for( int i = 0; i < myFeedProcThreadCount; i++) {

			myFeedProcThreadList[i].clearQueue();
		}
	}

	/**
	 * Once a token hash has a worker it keeps it, so every line with that token lands in the same
	 * queue; with three workers, new tokens A, B, C, D get workers 0, 1, 2, 0.
	 */
	private final FeedLineProcessor getFeedLineProcThread( String token) {

		Integer tokenHash = token.hashCode();

		FeedLineProcessor feedLineProc = myFeedProcThreadMap.get( tokenHash);

		if( feedLineProc == null) {

			// Assign new tokens to the feed line processors in round-robin order
			feedLineProc = myFeedProcThreadList[ myNextFeedLineProcNum];

			myNextFeedLineProcNum++;

			if( myNextFeedLineProcNum >= myFeedProcThreadCount) {

				myNextFeedLineProcNum = 0;
			}

			myFeedProcThreadMap.put( tokenHash, feedLineProc);
		}

		return feedLineProc;
	}

	public void run() {

		startFeedLineProcessors();
		myRunningFlag.set( true);

		long currentPacketToRead = -1;
		String packet = null;
		
		Logger log = myConfigInfo.getLogger();
		if( log != null) {
			
			log.info( "Starting packet processor  thread");
		}
	    
		while( myRunningFlag.get()) {
			
			try {

				// No active session: if one was being read, drop lines still queued to workers
				// from it, and idle unless a flush is pending.
				if (myStartPacketToRead.get() < 0) {

					if (currentPacketToRead >= 0) {
						
						clearFeedLineProcessorQueues();
					}
					
					currentPacketToRead = -1;
					
					if( !myFlushDataFromOldSesFlag.get()) {
						
						Utility.sleep( 0, 1000);
						continue;
					}
				}
				else if ( currentPacketToRead < 0) {

					// A session has just begun, so reading starts at its first sequence.
					currentPacketToRead = myStartPacketToRead.get();
				}
				
				if( myFlushDataFromOldSesFlag.get()) {
					
					// Snapshot then clear, so drained packets are dispatched once, in the map's
					// iteration order, and reading restarts at the session start.
					Object[] packetList = myPackets.values().toArray();
					myPackets.clear();
					myFlushDataFromOldSesFlag.set(false);
					currentPacketToRead = myStartPacketToRead.get();
					
					for( Object obj : packetList) {
						
						packet = (String)obj;
						sendPacketToFeedLineProcessor( packet);
					}
				}
				
				// The key is the sequence truncated to int, so 0xFFFFFFFF looks up -1; a null
				// result means this sequence has not arrived and the loop waits on it.
				packet = myPackets.remove( (int)currentPacketToRead);

				if (packet == null) {

					Utility.sleep(0, 1000);
					continue;
				}
				
				// Sequence numbers wrap around after 0xFFFFFFFF. The position moves on before the
				// dispatch, so a packet whose lines throw is not waited for again.
		    	currentPacketToRead = ( currentPacketToRead == 0xFFFFFFFFL ? 0 : currentPacketToRead + 1);
				
				sendPacketToFeedLineProcessor( packet);
			}
			
			catch (Exception ex) {

				// Errors while running are logged and the loop continues.
				if( !myRunningFlag.get()) {

					// Once shutdown has begun, an exception ends the loop instead of being logged.
					break;
				}

				if( log != null) {

					log.error( ex.getMessage());
				}
			}
	    }

		if( log != null) {
			
			log.info( "Packet processor thread shut down");
		}
	}
	
	private final void sendPacketToFeedLineProcessor( String packet) {
		
    	// Packets of 11 characters or fewer are ignored, as are those whose first character is 'B'
    	// or whose twelfth is 'T'; the length test keeps charAt(11) in range.
    	if( packet.length() <= 11 || packet.charAt( 0) == 'B' || packet.charAt( 11) == 'T') {

    		return;
    	}
	    
	    String feedLine = null;

		StringTokenizer tokenizer = new StringTokenizer( packet, myPacketEndMarkers);

		while( tokenizer.hasMoreTokens()) {

	    	feedLine = tokenizer.nextToken();
	    	myVhayuFeedTokenInfo.processFeedLine( feedLine);
	    	
	    	if( myFeedProcThreadCount > 0) {

	    		String uniqId = null;
	    		
	    		// A line without this token is counted as invalid and not queued, though
	    		// processFeedLine has already seen it.
	    		if( (uniqId = FeedLineParser.getToken( feedLine, 3)) != null) {
	    			
	    			// A false enqueue drops the line and only bumps the queue-full counter.
	    			if( !getFeedLineProcThread( uniqId).enqueue( feedLine)) {
	    				
	    				if( myMulticastRecStats != null) {
	    					
	    					myMulticastRecStats.incrStat( MulticastReceiverStats.myPacketMissOnQueueFull);
	    				}
	    			}
	    		}
	    		else {
	    			
	    			if( myMulticastRecStats != null) {
	    				
	    				myMulticastRecStats.incrStat( MulticastReceiverStats.myAllInvalidFeedsRecv);
	    			}

	    			Logger log = myConfigInfo.getLogger();
	    			if( log != null) {

	    				log.debug( "Invalid feed line - " + feedLine);
	    			}
	    		}
	    	}
		}
	}
}
