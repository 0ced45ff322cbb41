package com.dortevan.reliablemulticast;

/**
 * Helpers shared by the receiver threads.
 */
class Utility {

	/**
	 * Sleeps for the given time. An interrupt ends the sleep early and is not thrown, because every
	 * caller loops on its own running flag.
	 */
	static final void sleep(long millis) {
		sleep(millis, 0);
	}

	static final void sleep(long millis, int nanos) {
		try {
			Thread.sleep(millis, nanos);
		}
		catch (InterruptedException ex) {
		}
	}
}
