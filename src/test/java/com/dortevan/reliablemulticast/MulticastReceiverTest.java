/*
 * Exercises MulticastReceiver end to end over loopback multicast. Each test builds a
 * ConfigInfoBean for its own port and starts a receiver whose ProcessFeedInfo records delivered
 * lines and token lists. It then sends packets through the FeedServer program or as hand-built
 * datagrams. Finally it polls with waitFor and checks the recorded output and the
 * MulticastReceiverStats counters. Every receiver and FeedServer process is kept in a list, so
 * stopAll ends them after each test, whether it passed or failed.
 */
package com.dortevan.reliablemulticast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.event.EventRecordingLogger;
import org.slf4j.event.Level;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

/**
 * The jobs, through MulticastReceiver as a caller drives it. A well-formed feed and its cache come
 * from the stand-in publisher, run as its users run it; packets it never sends are sent here. Each
 * test has a port of its own (and the port above it for the cache).
 */
class MulticastReceiverTest {

	/**
	 * Every sender here uses TTL 0, so packets to this group stay on this host.
	 */
	static final String GROUP = "239.255.77.1";

	@TempDir
	Path myTempDir;

	final MulticastReceiverStats myStats = new MulticastReceiverStats();
	/**
	 * Synchronized because receiver threads add to it while the test thread polls its size and
	 * contents.
	 */
	final List<String> myLines = Collections.synchronizedList(new ArrayList<String>());
	final List<String> myTokens = Collections.synchronizedList(new ArrayList<String>());
	final ProcessFeedInfo myFeed = new ProcessFeedInfo() {
		public void processFeedLine(String feedLine) {
			myLines.add(feedLine);
			// A callback that throws checks that delivery goes on past a failing line.
			if (feedLine.contains("caller fails")) {
				throw new IllegalStateException("the caller failed on " + feedLine);
			}
		}

		public void processFeedTokens(int feedTokenNum, ArrayList<String> feedTokens) {
			// Stored as "N [f0, f1, ...]" so a test can take the first character as the processor
			// number and split on ", " to reach the fields.
			myTokens.add(feedTokenNum + " " + feedTokens);
		}
	};
	final List<MulticastReceiver> myReceivers = new ArrayList<MulticastReceiver>();
	final List<Process> myStandIns = new ArrayList<Process>();

	@AfterEach
	void stopAll() {
		// Receivers are shut down before the processes are destroyed; a receiver that is already
		// shut down accepts another shutdownReceiver, as the restart test shows.
		myReceivers.forEach(MulticastReceiver::shutdownReceiver);
		myStandIns.forEach(Process::destroy);
	}

	ConfigInfoBean config(int port, int feedProcThreads) {
		ConfigInfoBean config = new ConfigInfoBean();
		config.setMulticastIP(GROUP);
		config.setMulticastPort(port);
		config.setFeedProcThreadCount(feedProcThreads);
		config.setMulticastReceiverStats(myStats);
		return config;
	}

	MulticastReceiver receiver(ConfigInfoBean config) {
		MulticastReceiver receiver = new MulticastReceiver(config, myFeed);
		myReceivers.add(receiver);
		return receiver;
	}

	MulticastReceiver started(int port, int feedProcThreads) throws Exception {
		MulticastReceiver receiver = receiver(config(port, feedProcThreads));
		receiver.startReceiver();
		return receiver;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	void waitForLines(int count) throws InterruptedException {
		waitFor(count + " lines", () -> myLines.size() >= count);
	}

	long stat(int index) {
		return myStats.getStat(index);
	}

	/** Runs stubs/FeedServer.java on the given lines; what it prints is collected in output. */
	Process standIn(List<String> output, int port, List<String> lines, String... options) throws Exception {
		Path feed = Files.write(myTempDir.resolve("feed" + myStandIns.size() + ".txt"), lines);
		// Runs the single-file program with the JVM that runs the tests. Delay 0 sends at once,
		// pause 20 spaces the packets and linger 0 exits after the last one. Options are appended
		// after these, and FeedServer keeps the last value for each key, so "--pause 400" replaces
		// 20.
		List<String> command = new ArrayList<String>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/FeedServer.java", GROUP, String.valueOf(port), feed.toString(), "--delay", "0", "--pause", "20", "--linger", "0"));
		command.addAll(Arrays.asList(options));
		// Error output is merged in, and the daemon reader drains the pipe so the process is never
		// stalled on it; tests can then wait for lines such as "sent 2".
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		myStandIns.add(process);
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(output::add));
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	Process standIn(int port, List<String> lines, String... options) throws Exception {
		return standIn(Collections.synchronizedList(new ArrayList<String>()), port, lines, options);
	}

	static List<String> feedLines(String prefix, int count) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			lines.add(prefix + " feed line " + i);
		}
		return lines;
	}

	/** A packet as the publisher sends it, its back channel and sender 127.0.0.1. */
	static byte[] packet(int control, long seq, int session, String payload) {
		byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
		// The payload follows the header; bytes 0-1 hold the signature, byte 2 the control, bytes
		// 4-7 the low 32 bits of seq and bytes 8-11 the session.
		byte[] packet = new byte[PacketHeader.myHeaderLength + data.length];
		PacketHeader.setBytesFromInt(packet, 0, 1, PacketHeader.kTBPacketHeaderSignature);
		packet[2] = (byte) control;
		PacketHeader.setBytesFromInt(packet, 4, 7, (int) seq);
		PacketHeader.setBytesFromInt(packet, 8, 11, session);
		packet[12] = packet[20] = 127;
		packet[15] = packet[23] = 1;
		PacketHeader.setBytesFromInt(packet, 16, 19, data.length);
		System.arraycopy(data, 0, packet, PacketHeader.myHeaderLength, data.length);
		return packet;
	}

	static byte[] packet(long seq, String line) {
		return packet(0, seq, 1, line + "\r\n");
	}

	/** Sends datagrams to the group through 127.0.0.1 with TTL 0. */
	static void send(int port, byte[]... packets) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(local, 0))) {
			socket.setNetworkInterface(NetworkInterface.getByInetAddress(local));
			socket.setTimeToLive(0);
			for (byte[] packet : packets) {
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(GROUP), port));
				Thread.sleep(20);
			}
		}
	}

	@Test
	void deliversLinesInSequenceOrderAcrossTheWrap() throws Exception {
		started(47100, 0);
		List<String> lines = feedLines("wrap", 4);
		// A line the caller throws on does not hold up the lines after it.
		lines.set(1, "wrap line the caller fails on");
		// Four lines from 0xFFFFFFFE get sequences 0xFFFFFFFE, 0xFFFFFFFF, 0 and 1; the absence of
		// any cache attempt shows the wrap to 0 is not taken as a gap.
		standIn(47100, lines, "--first", "0xFFFFFFFE");
		waitForLines(4);
		assertEquals(lines, myLines);
		assertEquals(0, stat(MulticastReceiverStats.myPacketCacheAttempts));
	}

	@Test
	void processorThreadsGetValidLinesByField3() throws Exception {
		// With two processor threads, the test expects four of the seven lines to be valid and
		// three invalid.
		started(47102, 2);
		standIn(47102, List.of("093000001,NYSE,FR,IBM,101.25,100", "093000002,NASDAQ,FR,MSFT,402.10,300",
				"093000003,NYSE,QU,IBM,101.20,101.30", "093000004,NASDAQ,FR,IBM,230.55", ",NASDAQ,FR,IBM,230.55,50",
				"093000005,NYSE,FR,IBM,101.30,200;", "093000006,NASDAQ,FR,MSFT,402.15,100"));
		waitFor("all lines parsed", () -> stat(MulticastReceiverStats.myAllValidFeedsRecv) + stat(MulticastReceiverStats.myAllInvalidFeedsRecv) == 7);
		assertEquals(4, stat(MulticastReceiverStats.myAllValidFeedsRecv));
		assertEquals(3, stat(MulticastReceiverStats.myAllInvalidFeedsRecv));
		Map<String, Set<String>> threadsBySymbol = new HashMap<String, Set<String>>();
		for (String tokens : myTokens) {
			// For "0 [093000001, NYSE, FR, IBM, ...]" the split gives "0 [093000001", "NYSE",
			// "FR", "IBM", so index 3 is field 3; substring(0, 1) is the processor number.
			String symbol = tokens.split(", ")[3];
			threadsBySymbol.computeIfAbsent(symbol, s -> new HashSet<String>()).add(tokens.substring(0, 1));
		}
		// Each field-3 value lands on a single thread: every IBM line on 0 and every MSFT line on
		// 1.
		assertEquals(Map.of("IBM", Set.of("0"), "MSFT", Set.of("1")), threadsBySymbol);
		assertTrue(myTokens.contains("0 [093000001, NYSE, FR, IBM, 101.25, 100]"));
	}

	@Test
	void recoversLeftOutSequencesFromTheCacheAcrossTheWrap() throws Exception {
		started(47104, 0);
		List<String> lines = feedLines("gap", 5);
		// Five lines from 0xFFFFFFFD, with 0xFFFFFFFF and 0 left out, put one gap on each side of
		// the wrap; the linger keeps the cache up for 5 s so it can answer both requests.
		standIn(47104, lines, "--first", "0xFFFFFFFD", "--skip", "0xFFFFFFFF,0", "--linger", "5000");
		waitForLines(5);
		assertEquals(lines, myLines);
		assertEquals(2, stat(MulticastReceiverStats.myPacketCacheRecv));
		assertEquals(0, stat(MulticastReceiverStats.myPacketCacheMiss));
	}

	@Test
	void cacheThatFailsMarksTheSequenceMissedAndDeliveryGoesOn() throws Exception {
		int port = 47106;
		started(port, 0);
		// No cache listens yet: the connection is refused until the retry timeout.
		send(port, packet(0, "first line of session"), packet(2, "line after a lost one"));
		waitForLines(2);
		assertTrue(stat(MulticastReceiverStats.myBackChannelOpenFail) > 0);
		assertEquals(1, stat(MulticastReceiverStats.myCacheConnectTimeOut));

		// A cache that answers with another sequence.
		try (ServerSocket cache = new ServerSocket()) {
			cache.bind(new InetSocketAddress("127.0.0.1", port + 1));
			// This cache reads one request header and answers with sequence 99; errors in the
			// thread are swallowed because only the receiver's reaction is checked.
			new Thread(() -> {
				try (Socket connection = cache.accept()) {
					connection.getInputStream().readNBytes(PacketHeader.myHeaderLength);
					connection.getOutputStream().write(packet(PacketHeader.TBPACKET_CacheResponse, 99, 1, "wrong packet line\r\n"));
				} catch (Exception e) {
				}
			}).start();
			// Sequence 4 after 2 leaves 3 missing, so a request goes to the cache above.
			send(port, packet(4, "line after a wrong answer"));
			waitForLines(3);
		}
		assertEquals(List.of("first line of session", "line after a lost one", "line after a wrong answer"), myLines);
		// The wrong answer counts as one back-channel failure, and both gaps, sequences 1 and 3,
		// end as misses.
		assertEquals(1, stat(MulticastReceiverStats.myBackChannelFail));
		assertEquals(2, stat(MulticastReceiverStats.myPacketCacheMiss));
	}

	@Test
	void newSessionIsFollowedWithoutAGapRequest() throws Exception {
		ConfigInfoBean config = config(47108, 0);
		// A 60 s retry timeout would stall delivery for a minute if any gap request were made.
		config.setBackChannelRetryTimeOut(60000);
		MulticastReceiver receiver = receiver(config);
		receiver.startReceiver();
		// Waiting for the process ensures all of session 7 (100 and 101) is sent before session 8
		// starts at 500; that jump comes with a new session id, and no cache attempt follows.
		assertEquals(0, standIn(47108, feedLines("first session", 2), "--session", "7", "--first", "100").waitFor());
		waitForLines(2);
		assertEquals(7, receiver.getCurrentSessionId());
		Process second = standIn(47108, feedLines("second session", 2), "--session", "8", "--first", "500");
		waitForLines(4);
		assertEquals(8, receiver.getCurrentSessionId());
		List<String> expected = new ArrayList<String>(feedLines("first session", 2));
		expected.addAll(feedLines("second session", 2));
		assertEquals(expected, myLines);
		assertEquals(0, stat(MulticastReceiverStats.myPacketCacheAttempts));

		// A gap of session 8 whose cache cannot be reached yet is given up once session 9 starts.
		assertEquals(0, second.waitFor());
		// Sequence 503 after 500 and 501 leaves 502 missing in session 8, and nothing listens on
		// 47109 yet.
		send(47108, packet(0, 503, 8, "second session after a gap\r\n"));
		waitFor("the gap request", () -> stat(MulticastReceiverStats.myBackChannelOpenFail) > 0);
		send(47108, packet(0, 10, 9, "third session line\r\n"));
		waitFor("session 9", () -> receiver.getCurrentSessionId() == 9);
		// Once session 9 is current, the cache port is bound and accept times out after 2 s, which
		// shows no further request for 502 arrives.
		try (ServerSocket cache = new ServerSocket()) {
			cache.bind(new InetSocketAddress("127.0.0.1", 47109));
			cache.setSoTimeout(2000);
			assertThrows(SocketTimeoutException.class, cache::accept, "session 8's gap was requested in session 9");
		}
	}

	@Test
	void suspendedReceiverDropsPacketsAndResumesFromTheNextOne() throws Exception {
		MulticastReceiver receiver = receiver(config(47110, 0));
		// Starting with true suspends the receiver from the start, as the checks below on dropped
		// early packets expect.
		receiver.startReceiver(true);
		List<String> output = Collections.synchronizedList(new ArrayList<String>());
		List<String> lines = feedLines("suspend", 10);
		// A 400 ms pause leaves time to resume and to suspend between packets; "sent 2" marks the
		// third packet, since sequences start at 0.
		Process standIn = standIn(output, 47110, lines, "--pause", "400");
		waitFor("two packets sent", () -> output.contains("sent 2"));
		receiver.resumeReceiver();
		waitFor("line 5", () -> myLines.contains(lines.get(5)));
		receiver.suspendReceiver();
		assertEquals(0, standIn.waitFor());

		int first = lines.indexOf(myLines.get(0));
		assertTrue(first >= 2, "packets sent while suspended were dropped: " + myLines);
		assertTrue(myLines.size() <= 7 - first, "packets sent after suspendReceiver() were dropped: " + myLines);
		assertEquals(lines.subList(first, first + myLines.size()), myLines);
		assertEquals(0, stat(MulticastReceiverStats.myPacketCacheAttempts));
	}

	@Test
	void resumeRightAfterSuspendDeliversTheNextPackets() throws Exception {
		MulticastReceiver receiver = started(47120, 0);
		List<String> lines = feedLines("resume", 6);
		// Sequences 10 to 12 are followed by 13 to 15, so the second batch follows on without a
		// gap after the quick suspend and resume.
		assertEquals(0, standIn(47120, lines.subList(0, 3), "--first", "10").waitFor());
		waitForLines(3);
		receiver.suspendReceiver();
		receiver.resumeReceiver();
		standIn(47120, lines.subList(3, 6), "--first", "13");
		waitForLines(6);
		assertEquals(lines, myLines);
		assertEquals(0, stat(MulticastReceiverStats.myPacketCacheAttempts));
	}

	static Set<Thread> receiverThreads() {
		// These are threads of the library's thread classes or threads named "MulticastReceiver";
		// comparing them with the set taken before the start shows whether any outlived shutdown.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PacketProcessor || t instanceof TCPBackChannel
				|| t instanceof FeedLineProcessor || t.getName().equals("MulticastReceiver")).collect(Collectors.toSet());
	}

	@Test
	void shutdownDeliversWhatIsBufferedStopsEveryThreadAndCanRestart() throws Exception {
		int port = 47112;
		Set<Thread> before = receiverThreads();
		ConfigInfoBean config = config(port, 1);
		// With no cache and a long retry timeout, the line after the gap waits in the map.
		config.setBackChannelRetryTimeOut(60000);
		MulticastReceiver receiver = receiver(config);
		receiver.startReceiver();
		// Sequence 0 is delivered, while sequence 2 waits for the missing 1 because every cache
		// open fails.
		send(port, packet(0, "delivered before shutdown"), packet(2, "buffered until shutdown"));
		waitFor("the gap request", () -> myLines.size() == 1 && stat(MulticastReceiverStats.myBackChannelOpenFail) > 0);

		receiver.shutdownReceiver();
		assertFalse(receiver.isRunning());
		// This is checked right after shutdownReceiver returns, so the buffered line must have
		// been handed over by then.
		assertEquals(List.of("delivered before shutdown", "buffered until shutdown"), myLines);
		waitFor("every thread to stop", () -> before.containsAll(receiverThreads()));

		// The same receiver starts again on the same port, and sequence 7 is delivered as the
		// third line.
		receiver.startReceiver();
		send(port, packet(7, "delivered after restart"));
		waitForLines(3);
		receiver.shutdownReceiver();
		receiver.shutdownReceiver();
		assertFalse(receiver.isRunning());
	}

	@Test
	void badStartsThrowAndLeaveTheReceiverAbleToStart() throws Exception {
		int port = 47114;
		ConfigInfoBean config = config(port, 0);
		MulticastReceiver receiver = receiver(config);
		config.setMulticastIP("127.0.0.1");
		assertThrows(Exception.class, receiver::startReceiver);
		assertFalse(receiver.isRunning());
		config.setMulticastIP(GROUP);
		config.setLocalIP("203.0.113.1");
		assertThrows(Exception.class, receiver::startReceiver);
		assertFalse(receiver.isRunning());
		config.setLocalIP("127.0.0.1");

		receiver.startReceiver();
		// A second start while running throws but leaves the receiver running and receiving.
		assertThrows(Exception.class, receiver::startReceiver);
		assertTrue(receiver.isRunning());
		send(port, packet(0, "still receiving after a second start"));
		waitForLines(1);
	}

	@Test
	void badDuplicateAndLatePacketsAreDroppedAndCounted() throws Exception {
		int port = 47116;
		started(port, 0);
		// Bad packets use sequence 30, so one wrongly accepted as data would open a gap after 12
		// and show up as a cache attempt.
		byte[] wrongSignature = packet(30, "bad signature line");
		wrongSignature[0] = 0x78;
		byte[] wrongLength = packet(30, "bad length line");
		PacketHeader.setBytesFromInt(wrongLength, 16, 19, 99);
		// The eleven datagrams are: a good packet of two lines, a wrong signature, an empty
		// datagram, ten zero bytes (shorter than the header), a wrong length, two command packets,
		// good 11, a repeated 11, a late 10 and good 12.
		send(port, packet(0, 10, 1, "good line one\r\ngood line two\r\n"), wrongSignature, new byte[0], new byte[10], wrongLength,
				packet(PacketHeader.TBPACKET_CMD_DumpSessions, 30, 1, "bad dump command line\r\n"),
				packet(PacketHeader.TBPACKET_CMD_RemoveSession, 30, 1, "bad remove command line\r\n"),
				packet(11, "good line three"), packet(11, "bad duplicate line"), packet(10, "bad late line"), packet(12, "good line four"));
		waitFor("good line four", () -> myLines.contains("good line four"));
		assertEquals(List.of("good line one", "good line two", "good line three", "good line four"), myLines);
		// All eleven are read. The zero-length, short and bad-length datagrams each count once,
		// the repeat and the late packet are discarded, and only packets 10, 11 and 12 are
		// received.
		assertEquals(11, stat(MulticastReceiverStats.myMulticastRead));
		assertEquals(1, stat(MulticastReceiverStats.myMulticastReadZero));
		assertEquals(1, stat(MulticastReceiverStats.myMulticastReadShort));
		assertEquals(1, stat(MulticastReceiverStats.myMulticastReadBadLen));
		assertEquals(2, stat(MulticastReceiverStats.myDiscardedPackets));
		assertEquals(3, stat(MulticastReceiverStats.myAllPacketsRecv));
		assertEquals(0, stat(MulticastReceiverStats.myPacketCacheAttempts));
	}

	@Test
	void threadsLogStartStopSuspensionAndErrorsToTheLogger() throws Exception {
		Queue<SubstituteLoggingEvent> events = new ConcurrentLinkedQueue<SubstituteLoggingEvent>();
		ConfigInfoBean config = config(47118, 1);
		config.setLogger(new EventRecordingLogger(new SubstituteLogger("test", events, true), events));
		MulticastReceiver receiver = receiver(config);
		receiver.startReceiver();
		assertThrows(Exception.class, receiver::startReceiver);
		receiver.suspendReceiver();
		receiver.resumeReceiver();
		receiver.shutdownReceiver();

		// The texts match what the library logs, double space included; containsAll ignores order
		// because several threads log.
		List<String> expected = List.of("INFO Starting multicast receiver", "INFO Starting packet processor  thread",
				"INFO Starting feed line processor thread 0", "INFO Starting TCP back channel thread",
				"ERROR Multicast Receiver is already running", "INFO Suspending multicast receiver", "INFO Suspending TCP back channel",
				"INFO Resuming multicast receiver", "INFO Shutting down multicast receiver", "INFO Multicast receiver shut down",
				"INFO Packet processor thread shut down", "INFO Feed line processor thread 0 shut down",
				"INFO TCP back channel thread shut down");
		waitFor("the log lines", () -> events.stream().map(e -> e.getLevel() + " " + e.getMessage()).collect(Collectors.toList()).containsAll(expected));
		assertTrue(events.stream().noneMatch(e -> e.getLevel() == Level.ERROR && !e.getMessage().equals("Multicast Receiver is already running")));
	}
}
