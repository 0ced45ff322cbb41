/*
 * Callback for feed consumers; PacketProcessor passes every line to processFeedLine.
 */
package com.dortevan.reliablemulticast;

import java.util.ArrayList;

public interface ProcessFeedInfo {

	public void processFeedTokens(int feedTokenNum, ArrayList<String> feedTokens);

	public void processFeedLine(String feedLine);
}
