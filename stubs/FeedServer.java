/*
 * Stand-in for the feed publisher and its cache server. Neither can be had here, so this small
 * JDK-only program plays both, for trying and testing the library. Run it with no build:
 *
 *   java stubs/FeedServer.java GROUP PORT FEEDFILE [--local IP] [--first SEQ] [--session ID]
 *        [--skip SEQ,SEQ...] [--delay MS] [--pause MS] [--linger MS]
 *
 * Each line of FEEDFILE becomes one packet: the 24-byte little-endian header that the receiver
 * reads, then the line and CR LF. Packets are numbered from --first (default 0), wrapping from
 * 0xFFFFFFFF to 0, stamped with --session (default 1) and multicast to GROUP:PORT through the
 * interface of --local (default 127.0.0.1) with TTL 0, after --delay ms (default 5000) and
 * --pause ms apart (default 50). The sequences listed in --skip are left out of the multicast.
 * Every packet made, left out or not, is kept and served as the cache on TCP, local IP, PORT + 1.
 * The program stops by itself --linger ms (default 3000) after the last packet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FeedServer {

	static final int HEADER_LENGTH = 24;
	static final int SIGNATURE = 0xAA77;
	// A data packet's control value: none of the command values 2, 3, 6 and 7.
	static final byte DATA = 0;
	static final byte CACHE_REQUEST = 3;
	static final byte CACHE_RESPONSE = 2;

	// Every packet made, by sequence number, as it was (or would have been) multicast.
	static final Map<Long, byte[]> myCache = new ConcurrentHashMap<Long, byte[]>();

	public static void main(String[] args) throws Exception {
		if (args.length < 3 || args.length % 2 == 0) {
			System.err.println("usage: java stubs/FeedServer.java GROUP PORT FEEDFILE [--local IP] [--first SEQ]"
					+ " [--session ID] [--skip SEQ,SEQ...] [--delay MS] [--pause MS] [--linger MS]");
			System.exit(2);
		}
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 3; i < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		InetAddress group = InetAddress.getByName(args[0]);
		int port = Integer.parseInt(args[1]);
		List<String> lines = Files.readAllLines(Paths.get(args[2]), StandardCharsets.US_ASCII);
		InetAddress local = InetAddress.getByName(options.getOrDefault("--local", "127.0.0.1"));
		long seq = Long.decode(options.getOrDefault("--first", "0")) & 0xFFFFFFFFL;
		int session = Long.decode(options.getOrDefault("--session", "1")).intValue();
		Set<Long> skip = new HashSet<Long>();
		for (String s : options.getOrDefault("--skip", "").split(",")) {
			if (!s.isEmpty()) {
				skip.add(Long.decode(s) & 0xFFFFFFFFL);
			}
		}

		ServerSocket cacheServer = new ServerSocket();
		cacheServer.bind(new InetSocketAddress(local, port + 1));
		Thread acceptor = new Thread(() -> acceptCacheRequests(cacheServer), "cache");
		acceptor.setDaemon(true);
		acceptor.start();

		MulticastSocket socket = new MulticastSocket(new InetSocketAddress(local, 0));
		socket.setNetworkInterface(NetworkInterface.getByInetAddress(local));
		socket.setTimeToLive(0);
		Thread.sleep(Long.parseLong(options.getOrDefault("--delay", "5000")));

		long pause = Long.parseLong(options.getOrDefault("--pause", "50"));
		for (String line : lines) {
			byte[] packet = makePacket(seq, session, local.getAddress(), (line + "\r\n").getBytes(StandardCharsets.US_ASCII));
			myCache.put(seq, packet);
			if (skip.contains(seq)) {
				System.out.println("left out " + seq);
			} else {
				socket.send(new DatagramPacket(packet, packet.length, group, port));
				System.out.println("sent " + seq);
			}
			seq = (seq == 0xFFFFFFFFL) ? 0 : seq + 1;
			Thread.sleep(pause);
		}
		socket.close();
		Thread.sleep(Long.parseLong(options.getOrDefault("--linger", "3000")));
		System.out.println("done");
		System.exit(0);
	}

	// Header layout: 0-1 signature, 2 control, 4-7 sequence, 8-11 session id, 12-15 back-channel
	// IPv4 (this program's cache), 16-19 payload length, 20-23 sender IPv4; all little-endian.
	static byte[] makePacket(long seq, int session, byte[] localAddress, byte[] payload) {
		byte[] packet = new byte[HEADER_LENGTH + payload.length];
		putLittleEndian(packet, 0, 2, SIGNATURE);
		packet[2] = DATA;
		putLittleEndian(packet, 4, 4, (int) seq);
		putLittleEndian(packet, 8, 4, session);
		System.arraycopy(localAddress, 0, packet, 12, 4);
		putLittleEndian(packet, 16, 4, payload.length);
		System.arraycopy(localAddress, 0, packet, 20, 4);
		System.arraycopy(payload, 0, packet, HEADER_LENGTH, payload.length);
		return packet;
	}

	static void putLittleEndian(byte[] buf, int start, int count, int value) {
		for (int i = 0; i < count; i++) {
			buf[start + i] = (byte) (value >> (8 * i));
		}
	}

	static void acceptCacheRequests(ServerSocket cacheServer) {
		while (true) {
			try {
				Socket connection = cacheServer.accept();
				Thread handler = new Thread(() -> answerCacheRequests(connection), "cache-connection");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	// Answers each 24-byte cache request on the same connection with the kept packet, its control
	// set to the cache response. Anything else, or a sequence never made, closes the connection.
	static void answerCacheRequests(Socket connection) {
		try (Socket c = connection) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			byte[] request = new byte[HEADER_LENGTH];
			while (true) {
				in.readFully(request);
				long seq = 0;
				for (int i = 0; i < 4; i++) {
					seq |= (request[4 + i] & 0xFFL) << (8 * i);
				}
				byte[] kept = myCache.get(seq);
				if (request[2] != CACHE_REQUEST || kept == null) {
					System.out.println("cache refused request for " + seq + ", connection closed");
					return;
				}
				byte[] response = kept.clone();
				response[2] = CACHE_RESPONSE;
				c.getOutputStream().write(response);
				System.out.println("cache answered " + seq);
			}
		} catch (IOException e) {
			// The receiver closed the connection.
		}
	}
}
