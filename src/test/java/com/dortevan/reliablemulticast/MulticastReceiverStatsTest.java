/*
 * Checks MulticastReceiverStats: one name per counter index, 32-bit unsigned reads, clamping at
 * zero, and out-of-range indexes that are ignored.
 */
package com.dortevan.reliablemulticast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MulticastReceiverStatsTest {

	final MulticastReceiverStats myStats = new MulticastReceiverStats();

	@Test
	void everyCounterHasItsOwnName() {
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < MulticastReceiverStats.getStatSize(); i++) {
			names.add(MulticastReceiverStats.getStatMessage(i));
		}
		// Null names are dropped before counting, so the 27 counts only distinct real names.
		names.remove(null);
		assertEquals(27, names.size());
		assertEquals("BackChannelRecvLen", MulticastReceiverStats.getStatMessage(MulticastReceiverStats.myBackChannelRecvLen));
		assertNull(MulticastReceiverStats.getStatMessage(-1));
		assertNull(MulticastReceiverStats.getStatMessage(27));
	}

	@Test
	void countersReadUnsignedAndNeverDecrementBelowZero() {
		int stat = MulticastReceiverStats.myAllBytesRecv;
		myStats.setStat(stat, -1);
		// -1 is read back as 4294967295, and one increment wraps it to 0.
		assertEquals(0xFFFFFFFFL, myStats.getStat(stat));
		myStats.incrStat(stat);
		assertEquals(0, myStats.getStat(stat));
		myStats.decrStat(stat);
		assertEquals(0, myStats.getStat(stat));
		myStats.addStat(stat, 5);
		myStats.decrStat(stat);
		myStats.addStat(stat, -1);
		// 0 plus 5 is 5, the decrement gives 4, and adding -1 gives 3.
		assertEquals(3, myStats.getStat(stat));
		myStats.resetAll();
		assertEquals(0, myStats.getStat(stat));
	}

	@Test
	void indexesOutOfRangeAreIgnored() {
		// -1 and 27 lie just outside the range; the second loop shows that no call spilled into a
		// real counter.
		for (int stat : new int[] {-1, 27}) {
			myStats.setStat(stat, 4);
			myStats.incrStat(stat);
			myStats.addStat(stat, 4);
			myStats.decrStat(stat);
			myStats.reset(stat);
			assertEquals(0, myStats.getStat(stat));
		}
		for (int i = 0; i < MulticastReceiverStats.getStatSize(); i++) {
			assertEquals(0, myStats.getStat(i));
		}
	}
}
