package com.dortevan.reliablemulticast;

import org.slf4j.Logger;

/**
 * This class contains the configuration information to be used by ReliableMulticastClient<br>
 * <br>
 * Properties are:<br>
 *   logger: SLF4J Logger object (if not set, logging will be disabled)<br>
 *   localIP: ip address of the local machine (if not specified, "127.0.0.1" will be used)<br>
 *   multicastIP: multicast IP address feed published on<br>
 *   multicastPort: multicast port number on which feed is published on (if not set, 56000 will be used)<br>
 *   multicastSocketBuffSize: receive socket buffer size to be set for multicast socket (if not set, 1MB will be used)<br>
 *   backChannelRetryTimeOut: timeout in milliseconds to wait for retry backchannel mcast client to connect to backchannel mcast server (if not set, 500 will be used)<br>
 *   feedProcThreadCount: number of threads to be spawned to parse, process and publish feed lines (if not set, 0 will be used)<br>
 *   packetHashMapSize: number of packets to be stored in the Packet hashmap (if not set, 100000 will be used)<br>
 *   multicastReceiverStats: MulticastReceiverStats to keep track of various statistics and counters (if not set, disabled)<br>
 */

public class ConfigInfoBean {
	
	private String myLocalIP;
	private String myMulticastIP;
	private int myMulticastPort;
	private int myMulticastSocketBuffSize;
	private int myBackChRetryTimeOut;
	private int myFeedProcThreadCount;
	private int myPacketHashMapSize;
	/**
	 * FeedLineProcessor.run reads the logger once at thread start, so a later change is not seen
	 * by a running thread.
	 */
	private Logger myLogger;
	/**
	 * FeedLineProcessor reads this once, in its constructor, so set it before building processors.
	 */
	private MulticastReceiverStats myMulticastReceiverStats;
	
	/**
	 * Defaults applied when a setter is never called. The multicast IP has no default and stays
	 * null until set. A null logger or null stats object disables logging or stat counting.
	 */
	public ConfigInfoBean() {
		myLocalIP = "127.0.0.1";
		myMulticastIP = null;
		myMulticastPort = 56000;
		// 1024 * 1024 = 1,048,576 bytes, the 1MB default.
		myMulticastSocketBuffSize = 1024 * 1024;
		myBackChRetryTimeOut = 500;
		myFeedProcThreadCount = 0;
		myPacketHashMapSize = 100000;
		myLogger = null;
		myMulticastReceiverStats = null;
	}
	
	public final void setLogger(Logger aLogger) {myLogger = aLogger;}
	public final Logger getLogger() {return myLogger;}
	public final void setLocalIP(String localIP) {myLocalIP = localIP;}
	public final String getLocalIP() {return myLocalIP;}
	public final void setMulticastIP(String multicastIP) {myMulticastIP = multicastIP;}
	public final String getMulticastIP() {return myMulticastIP;}
	public final void setMulticastPort(int multicastPort) {myMulticastPort = multicastPort;}
	public final int getMulticastPort() {return myMulticastPort;}
	public final void setMulticastSocketBuffSize(int multicastSocketBuffSize) {myMulticastSocketBuffSize = multicastSocketBuffSize;}
	public final int getMulticastSocketBuffSize() {return myMulticastSocketBuffSize;}
	public final void setBackChannelRetryTimeOut(int backChRetryTimeOut) {myBackChRetryTimeOut = backChRetryTimeOut;}
	public final int getBackChannelRetryTimeOut() {return myBackChRetryTimeOut;}
	public final void setFeedProcThreadCount(int feedProcThreadCount) {myFeedProcThreadCount = feedProcThreadCount;}
	public final int getFeedProcThreadCount() {return myFeedProcThreadCount;}
	public final void setPacketHashMapSize(int packetHashMapSize) {myPacketHashMapSize = packetHashMapSize;}
	public final int getPacketHashMapSize() {return myPacketHashMapSize;}
	public final void setMulticastReceiverStats(MulticastReceiverStats multicastReceiverStats) {myMulticastReceiverStats = multicastReceiverStats;}
	public final MulticastReceiverStats getMulticastReceiverStats() {return myMulticastReceiverStats;}

}
