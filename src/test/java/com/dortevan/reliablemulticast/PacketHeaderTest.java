/*
 * Checks how PacketHeader reads a 24-byte little-endian header and builds the back-channel
 * request, along with its byte helpers.
 */
package com.dortevan.reliablemulticast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PacketHeaderTest {

	@Test
	void fieldsAreReadLittleEndianAtTheirOffsets() {
		// Bytes 0x77, 0xAA read as 0xAA77, and 0x2C, 0x01 at offsets 16-17 read as 300, which
		// shows the little-endian order.
		byte[] header = {0x77, (byte) 0xAA, (byte) 0x86, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x04, 0x03, 0x02, 0x01,
				10, 0, 0, 1, 0x2C, 0x01, 0, 0, (byte) 192, (byte) 168, 1, 2};
		PacketHeader pktHdr = new PacketHeader(header);
		assertEquals(0xAA77, pktHdr.getEye());
		assertEquals((byte) 0x86, pktHdr.getControl());
		assertEquals(0xFFFFFFFFL, pktHdr.getPacketSeq());
		assertEquals(0x01020304, pktHdr.getSessionId());
		assertEquals(300, pktHdr.getPacketLength());
		assertEquals("10.0.0.1", pktHdr.getBackChannelInetAddr().getHostAddress());
		assertEquals("192.168.1.2", pktHdr.getSenderInetAddr().getHostAddress());
		// End indexes are inclusive, so 20 to 24 reaches past the 24-byte array, and the test
		// expects 0.
		assertEquals(0, PacketHeader.getIntFromBytes(header, 20, 24));
		assertArrayEquals(new byte[] {0x2C, 0x01, 0}, PacketHeader.getBytesFromInt(300, 3));
	}

	@Test
	void backChannelRequestCarriesSignatureControlAndLow32BitsOfTheSequence() {
		byte[] expected = new byte[24];
		expected[0] = 0x77;
		expected[1] = (byte) 0xAA;
		expected[2] = PacketHeader.TBPACKET_CacheRequest;
		expected[4] = (byte) 0xFE;
		expected[5] = expected[6] = expected[7] = (byte) 0xFF;
		// 0x1FFFFFFFE keeps only its low 32 bits, which are written as FE FF FF FF at bytes 4-7.
		assertArrayEquals(expected, PacketHeader.getBackChannelHeader(0x1FFFFFFFEL).getBytes());

		// End index 7 lies past the end of a 6-byte array, so nothing is written.
		byte[] tooShort = new byte[6];
		PacketHeader.setBytesFromInt(tooShort, 4, 7, -1);
		assertArrayEquals(new byte[6], tooShort);
	}
}
