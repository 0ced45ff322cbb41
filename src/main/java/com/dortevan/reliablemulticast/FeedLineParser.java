/*
 * Splits feed lines into comma-separated fields, where a carriage return, line feed or semicolon
 * ends the line. fastTokenScan appends every field to a caller-supplied list and returns their
 * count, while getToken walks the same grammar but returns only the field at one zero-based index.
 * Both first turn the first "/@@" into ",@@" when the line starts with a non-digit and that marker
 * appears within characters 10 to 19, so it parses as a separator. A field is plain text,
 * double-quoted text with backslash escapes, or a ^" length-prefixed string that runs to the end
 * of the line.
 */
package com.dortevan.reliablemulticast;

import java.util.ArrayList;

class FeedLineParser {

	private static final char SM_WhiteSpace = ' ';
	private static final char SM_Tab = '\t';
	private static final char SM_Quote = '"';
	private static final char SM_Comma = ',';
	private static final char SM_Escape = '\\';
	private static final char SM_SemiColon = ';';
	private static final char SM_LongString0 = '^';
	private static final char SM_LongString1 = '\"';

	private static final boolean TokenscanEndOfLineCheck(char ch) {
		return ((ch == '\r') || (ch == '\n') || (ch == SM_SemiColon));
	}
	
	/**
	 * Fields added before a parse error stay in theFields, so callers clear the list themselves;
	 * maxNumFields of 0 means no limit.
	 */
	static final int fastTokenScan(String theLine, ArrayList<String> theFields, int maxNumFields) { //returns number of tokens found, -1 if parsing error
		int pos = 0;
		char asciiChar = 'A'; //random init
		boolean CompletedFlag = false;
		
		int numRead = 0;
		int lenLimit = 0;
		
		String tmpStr = null;
		char ch = SM_WhiteSpace; //random init to be safe

		//replace the first /@@ with ,@@ just for sake of parsing
		lenLimit = theLine.length();
		// theLine must be non-empty, because charAt(0) runs before the try block, so an empty line
		// throws instead of returning -1.
		asciiChar = theLine.charAt(0);
		if (!((asciiChar >= '0') && (asciiChar <= '9'))) {
			if(lenLimit > 20) {
				if(theLine.substring(10, 20).indexOf("/@@") >= 0) {
					theLine = theLine.replaceFirst("/@@" , ",@@");
				}
			}
		}
		try {
			while (pos < lenLimit) {
				asciiChar = theLine.charAt(pos);
				if(TokenscanEndOfLineCheck(asciiChar)) {
					// A terminator right after a field ends the scan with the count so far, but
					// after a space or tab it adds one empty field, so "a, ;" yields ["a", ""]
					// while "a,;" yields just ["a"].
					if(pos > 0) {
						ch = theLine.charAt(pos-1);
						if ((ch != SM_WhiteSpace) && (ch != SM_Tab)) {
							return numRead;
						}
						tmpStr = "";
						numRead++;
						theFields.add(tmpStr);
					}
					break; //handle whitespace before ;
				}
				
				//strip out leading and trailing whitespace
				if (asciiChar == SM_WhiteSpace || asciiChar == SM_Tab) {
					pos++;
					continue;
				}
				
				// A comma met here is an empty field, so ",x" yields ["", "x"].
				if (asciiChar == SM_Comma) {
					tmpStr = "";
					numRead++;
					pos++;
				}
				else if (asciiChar == SM_Quote) {			
					int quotePos = theLine.indexOf(SM_Quote, pos+1);
					// Skips quotes preceded by a backslash; indexOf from pos+1 returns at least 1,
					// so quotePos-1 is never negative.
					while(quotePos > 0) {
						ch = theLine.charAt(quotePos-1);
						if(ch != SM_Escape)
							break;
						quotePos = theLine.indexOf(SM_Quote, quotePos+1);
					}
					if (quotePos < 0) {
						return -1;
					}
					
					// For the field "x\"y" the contents x\"y lose every backslash and become x"y.
					String found = theLine.substring(pos+1, quotePos);
					tmpStr = found.replace("\\", "").trim(); //strip out the extra escape characters; let's just say field can't be all whitespace
					
					int apos = quotePos+1;
					// The closing quote must be followed by a comma, a terminator or the line end,
					// so "ab"c gives -1.
					if(apos < lenLimit) {
						ch = theLine.charAt(apos);
						if(!TokenscanEndOfLineCheck(ch) && (ch != SM_Comma)) {
							return -1;
						}
					}
					
					// Skips the closing quote and the one separator after it. A terminator there ends
					// the scan.
					pos = quotePos + 2;
					numRead++;
					CompletedFlag = (apos < lenLimit) && TokenscanEndOfLineCheck(theLine.charAt(apos));
				}
				else if ((asciiChar == SM_LongString0) && (theLine.charAt(pos+1) == SM_LongString1)) {
					int commaPos = theLine.indexOf(SM_Comma,pos+2);
					if (commaPos < 0) {
						return -1;
					}
					String strLength = theLine.substring(pos+2,commaPos);
					int len = 0;
					try {
						len = Integer.parseInt(strLength);
					}
					catch(Exception e) {
						return -1;
					}
					if((commaPos + len + 1) != lenLimit) {
						return -1;
					}
					tmpStr = theLine.substring(commaPos+1).trim(); //get all remaining string
					numRead++;
					pos = lenLimit;
				}
				else if(asciiChar == SM_Escape) {
					return -1;
				}
				else {
					// A plain field runs to the next comma (consumed), terminator or line end
					// (ends the scan), then is trimmed.
					tmpStr = "";
					while(pos < lenLimit) {
						ch = theLine.charAt(pos);
						if(TokenscanEndOfLineCheck(ch)) {
							numRead++;
							tmpStr = tmpStr.trim();
							pos++;
							CompletedFlag = true;
							break;
						}

						if(ch == SM_Comma) {
							numRead++;
							tmpStr = tmpStr.trim();
							pos++;
							break;
						}
						
						tmpStr = tmpStr.concat(String.valueOf(ch));
						pos++;
					}
					// Counts a field that ran to the end of the line with no comma or terminator
					// after it; those endings were already counted inside the loop.
					if(!CompletedFlag && (ch != SM_Comma)) {
						numRead++;
						tmpStr = tmpStr.trim();
					}
				}
				
				theFields.add(tmpStr);
				
				// Stops once maxNumFields fields are read, or once a terminator closed a quoted or
				// plain field.
				if(((maxNumFields != 0) && (maxNumFields == numRead)) || (CompletedFlag == true)) {
					return numRead;
				}
			}
		}
		catch(Exception e) {
			return -1;
		}
		
		return numRead;
	}

	
	/**
	 * On reaching tokenIndex it returns that field trimmed, with backslashes removed from quoted
	 * ones. Every other exit returns result, which starts null and is set only while scanning
	 * plain fields, so it may hold an earlier plain field's text.
	 */
	static final String getToken(String theLine, int tokenIndex) {// returns the token at tokenIndex
		
		int pos = 0;
		char asciiChar = 'A';
		boolean TokenFoundFlag = false;
		
		int numRead = 0;
		int lenLimit = 0;
		
		String result = null;
		char ch = SM_WhiteSpace; //random init to be safe

		//replace the first /@@ with ,@@ just for sake of parsing
		lenLimit = theLine.length();
		asciiChar = theLine.charAt(0);
		if (!((asciiChar >= '0') && (asciiChar <= '9'))) {
			if(lenLimit > 20) {
				if(theLine.substring(10, 20).indexOf("/@@") >= 0) {
					theLine = theLine.replaceFirst("/@@" , ",@@");
				}
			}
		}
		try {
			while(pos < lenLimit) {
				ch = theLine.charAt(pos);
				if(TokenscanEndOfLineCheck(ch)) {
					return result;
				}
				
				//strip out leading and trailing whitespace
				if (ch == SM_WhiteSpace || ch == SM_Tab) {
					pos++;
					continue;
				}
				
				if (ch == SM_Comma) {
					// A comma at the wanted index means that field is empty.
					if (numRead == tokenIndex) {
						return "";
					}
					else {
						numRead++;
						pos++;
					}
				}
				else if (ch == SM_Quote) {			
					int quotePos = theLine.indexOf(SM_Quote, pos+1);
					while(quotePos > 0) {
						ch = theLine.charAt(quotePos-1);
						if(ch != SM_Escape)
							break;
						quotePos = theLine.indexOf(SM_Quote, quotePos+1);
					}
					if (quotePos < 0) {
						return result;
					}
					
					int apos = quotePos+1;
					if(apos < lenLimit) {
						ch = theLine.charAt(apos);
						if(!TokenscanEndOfLineCheck(ch) && (ch != SM_Comma)) {
							return result;
						}
					}
					
					String found = theLine.substring(pos+1, quotePos);					
					if (numRead == tokenIndex) {
						return found.replace("\\","").trim(); //strip out the extra escape characters	
					}
					else {
						numRead++;
						pos = quotePos + 2;
					}
				}
				else if ((ch == SM_LongString0) && (theLine.charAt(pos+1) == SM_LongString1)) {
					int commaPos = theLine.indexOf(SM_Comma,pos+2);
					if (commaPos < 0) {
						return result;
					}
					String strLength = theLine.substring(pos+2,commaPos);
					int len = 0;
					try {
						len = Integer.parseInt(strLength);
					}
					catch(Exception e) {
						return result;
					}
					if((commaPos + len + 1) != lenLimit) {
						return result;
					}
					// A long string always runs to the line end, so if it isn't the wanted field
					// the scan ends.
					if (numRead == tokenIndex) {
						return theLine.substring(commaPos+1).trim(); //get all remaining string
					}
					else {
						numRead++;
						pos = lenLimit;
						break;
					}
				}
				else if(ch == SM_Escape) {
					return result;
				}
				else {
					result = "";
					while(pos < lenLimit) {
						ch = theLine.charAt(pos);
						// Unlike in fastTokenScan, a terminator here is consumed like a comma when
						// the field isn't the wanted one.
						if(TokenscanEndOfLineCheck(ch) || (ch == SM_Comma)) {
							if (numRead == tokenIndex){
								result = result.trim();
								TokenFoundFlag = true;
								break;
							}
							else {
								numRead++;
								pos++;
								break;
							}	
						}	
						result = result.concat(String.valueOf(ch));
						pos++;
					}
					if (TokenFoundFlag) {
						return result;
					}
				}
			}
		}
		catch(Exception e) {
			return result;
		}
		return result;
	}
}
