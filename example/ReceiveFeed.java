/*
 * Example: a program that receives a feed with the library, as a caller of the library writes it.
 * Arguments: multicast group, port, number of feed processor threads, seconds to run.
 */
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

import com.dortevan.reliablemulticast.ConfigInfoBean;
import com.dortevan.reliablemulticast.MulticastReceiver;
import com.dortevan.reliablemulticast.MulticastReceiverStats;
import com.dortevan.reliablemulticast.ProcessFeedInfo;

public class ReceiveFeed implements ProcessFeedInfo {

	// Runs on the packet processor thread, once for every feed line, in sequence order.
	public void processFeedLine(String feedLine) {
		System.out.println("line: " + feedLine);
	}

	// Runs on feed processor thread feedTokenNum, once for every valid feed line.
	public void processFeedTokens(int feedTokenNum, ArrayList<String> feedTokens) {
		System.out.println("tokens from processor " + feedTokenNum + ": " + feedTokens);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("arguments: multicast-group port feed-processor-threads seconds");
			System.exit(2);
		}
		ConfigInfoBean config = new ConfigInfoBean();
		config.setMulticastIP(args[0]);
		config.setMulticastPort(Integer.parseInt(args[1]));
		config.setFeedProcThreadCount(Integer.parseInt(args[2]));
		MulticastReceiverStats stats = new MulticastReceiverStats();
		config.setMulticastReceiverStats(stats);
		config.setLogger(LoggerFactory.getLogger(ReceiveFeed.class));

		MulticastReceiver receiver = new MulticastReceiver(config, new ReceiveFeed());
		receiver.startReceiver();
		Thread.sleep(Long.parseLong(args[3]) * 1000);
		receiver.shutdownReceiver();

		for (int i = 0; i < MulticastReceiverStats.getStatSize(); i++) {
			if (stats.getStat(i) != 0) {
				System.out.println(MulticastReceiverStats.getStatMessage(i) + " = " + stats.getStat(i));
			}
		}
	}
}
