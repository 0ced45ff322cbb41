/*
 * Checks FeedLineParser on sample lines: fastTokenScan fills a list and returns the field count,
 * or -1 for a malformed line, and getToken picks one field by index under the same scanning rules.
 */
package com.dortevan.reliablemulticast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeedLineParserTest {

	/**
	 * Asserts the returned count, with the line as the failure message, and returns the filled
	 * list so callers can compare fields.
	 */
	static List<String> scan(String line, int expectedCount, int maxNumFields) {
		ArrayList<String> fields = new ArrayList<String>();
		assertEquals(expectedCount, FeedLineParser.fastTokenScan(line, fields, maxNumFields), line);
		return fields;
	}

	@Test
	void plainFieldsAreTrimmedAndEndAtATerminatorOrTheLineEnd() {
		// Spaces around fields are trimmed and ';' ends the line, so " d" is never scanned.
		assertEquals(List.of("a", "b", "c"), scan(" a, b ,c; d", 3, 0));
		assertEquals(List.of("a", "", "FR", "d", "e", "f"), scan("a,,FR,d,e, f ", 6, 0));
		assertEquals(List.of("a", "b"), scan("a,b\rc", 2, 0));
		// With maxNumFields 2 the scan stops after "b" and returns 2; cases passing 0 get every
		// field.
		assertEquals(List.of("a", "b"), scan("a,b,c", 2, 2));
		assertEquals(List.of("a"), scan("a,;", 1, 0));
		assertEquals(List.of(), scan(";a", 0, 0));
	}

	@Test
	void quotedEscapedAndLongFields() {
		// Quotes keep the inner comma as text, a trailing space inside them is dropped, and \"
		// inside quotes gives a literal quote.
		assertEquals(List.of("x, y", "a\"b", "c"), scan("\"x, y \",\"a\\\"b\",c", 3, 0));
		// ^" followed by 5 takes the next five characters whole, comma and ';' included.
		assertEquals(List.of("x", "a,b;c"), scan("x,^\"5,a,b;c", 2, 0));
		assertEquals(List.of("ABCDEFGHIJ", "@@KLMNOPQRSTU"), scan("ABCDEFGHIJ/@@KLMNOPQRSTU", 2, 0));
		assertEquals(List.of("0BCDEFGHIJ/@@KLMNOPQRSTU"), scan("0BCDEFGHIJ/@@KLMNOPQRSTU", 1, 0));
	}

	@Test
	void malformedLinesReturnMinusOne() {
		scan("\"never closed", -1, 0);
		scan("\"closed\" ,b", -1, 0);
		scan("x,^\"6,a,b;c", -1, 0);
		scan("x,^\"five,abcde", -1, 0);
		scan("x,^\"5abcde", -1, 0);
		scan("a,\\b", -1, 0);
		scan("a,^", -1, 0);
	}

	@Test
	void getTokenFindsTheFieldByIndexWithTheSameRules() {
		assertEquals("FR", FeedLineParser.getToken("093000001, NYSE , FR ,IBM,1", 2));
		assertEquals("IBM", FeedLineParser.getToken("1,\"a,b\",FR,IBM;x", 3));
		assertEquals("", FeedLineParser.getToken("a,,c", 1));
		assertEquals("a,b", FeedLineParser.getToken("x,^\"3,a,b", 1));
		assertEquals("@@KLMNOPQRSTU", FeedLineParser.getToken("ABCDEFGHIJ/@@KLMNOPQRSTU", 1));
		// A missing index gives the last plain field scanned, or null when there is none.
		assertEquals("b", FeedLineParser.getToken("a,b", 3));
		assertNull(FeedLineParser.getToken("\"a\",\"b", 3));
		assertNull(FeedLineParser.getToken("\\a,b", 0));
	}
}
