/*
 * Splits a string on a whole delimiter string, not a set of characters, with pos marking the next
 * unread token; nextToken advances it and countTokens counts what remains without moving it.
 */
package me.dalvorix.app.utils;

public class StringTokenizer {

	private String str;
	private String delimiter;
	private int pos;

	public StringTokenizer(String str, String delimiter) {
		this.str = str;
		this.delimiter = delimiter;
		this.pos = 0;
	}

	public int countTokens() {
		int count = 0;
		int i = pos;
		while (i < str.length()) {
			count++;
			int j = str.indexOf(delimiter, i);
			if (j != -1) {
				i = j + delimiter.length();
			} else {
				i = str.length();
			}
		}
		return count;
	}

	/**
	 * Adjacent delimiters yield an empty token and a trailing one yields none: "a,,b," gives a,
	 * "", b; once exhausted it returns "" on each call.
	 */
	public String nextToken() {
		int tmp = str.indexOf(delimiter, pos);
		String result = str.substring(pos, tmp != -1 ? tmp : str.length());
		pos = tmp != -1 ? tmp + delimiter.length() : str.length();
		return result;
	}
}
