/*
 * Runs one worker thread that drains its own lock-free queue of feed lines, splits each with
 * FeedLineParser.fastTokenScan and passes well-formed token lists, with its thread number, to
 * ProcessFeedInfo.processFeedTokens. Producers hand lines in through enqueue, and valid and
 * invalid lines are counted in the optional stats object from the configuration. run exits only
 * when the queue is empty and the running flag is false, so lines queued before shutdown are
 * processed before its join returns.
 */
package com.dortevan.reliablemulticast;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * This class is a thread that processes the feed line.
 */

class FeedLineProcessor extends Thread {

	private ConcurrentLinkedQueue<String> myFeedLineQueue;
	private ConfigInfoBean myConfigInfo;
	private ProcessFeedInfo myVhayuFeedTokenInfo;
	/**
	 * run sets this true when it starts, so a shutdown before that point is overwritten.
	 */
	private volatile AtomicBoolean myRunningFlag;
	private int myThreadNumber;
	private MulticastReceiverStats myMulticastRecStats;
	
	FeedLineProcessor(ConfigInfoBean configInfo, ProcessFeedInfo aVhayuFeedTokenInfo, int aThreadNumber) {
		myFeedLineQueue = new ConcurrentLinkedQueue<String>();
		myConfigInfo = configInfo;
		myVhayuFeedTokenInfo = aVhayuFeedTokenInfo;
		myRunningFlag = new AtomicBoolean(false);
		myMulticastRecStats = configInfo.getMulticastReceiverStats();
		myThreadNumber = aThreadNumber;
	}
	
	final void shutdown() {
		Logger logger = myConfigInfo.getLogger();
		if (logger != null) {
			logger.info("Shutting down feed line processor thread " + myThreadNumber);
		}
		myRunningFlag.set(false);
		try {
			join();
		} catch (InterruptedException e) { 
			if (logger != null) {
				logger.warn(e.getMessage()); 
			}
		}
	}
	
	final boolean enqueue(String theFeedLine) {
		// ConcurrentLinkedQueue is unbounded, so offer returns true.
		return myFeedLineQueue.offer(theFeedLine);
	}
	
	final void clearQueue() {myFeedLineQueue.clear();}
	
	public void run() {
		String feedLine = null;
		Logger logger = myConfigInfo.getLogger();
		// One list is reused for every line and cleared after each, including after an exception.
		ArrayList<String> tokens = new ArrayList<String>  (200);
		
		myRunningFlag.set(true);
		if (logger != null) {
			logger.info("Starting feed line processor thread " + myThreadNumber);
		}
		
		while (true) {
			try {
				feedLine = myFeedLineQueue.poll();
				if (feedLine == null) {
					if ( myRunningFlag.get() == false) {
						break;
					}
					else {
						// An empty queue with the flag still set calls Utility.sleep and polls
						// again instead of blocking.
						Utility.sleep(0, 100000);
					}
				}
				else {
					int parseCount = FeedLineParser.fastTokenScan(feedLine, tokens, 0);
					// A line is valid with at least six fields, a non-empty first field and "FR"
					// as the third; the count check comes first, so a -1 from a parse error never
					// reaches tokens.get.
					if ((parseCount > 5) && (tokens.get(0).length() > 0) && tokens.get(2).equals("FR")) {
						myVhayuFeedTokenInfo.processFeedTokens(myThreadNumber, tokens);
						if (myMulticastRecStats != null) {
							myMulticastRecStats.incrStat(MulticastReceiverStats.myAllValidFeedsRecv);
						}
					}
					else {
						if (myMulticastRecStats != null) {
							myMulticastRecStats.incrStat(MulticastReceiverStats.myAllInvalidFeedsRecv);
						}
						if (logger != null) {
							logger.debug("Invalid feed line - " + feedLine);
						}
					}
					tokens.clear();	
				}
			} catch (Exception e) { 
				tokens.clear();
				if (logger != null) {
					logger.error(e.getMessage());
				}
			}
		}
		
		if (logger != null) {
			logger.info("Feed line processor thread " + myThreadNumber + " shut down");
		}
	}
}
