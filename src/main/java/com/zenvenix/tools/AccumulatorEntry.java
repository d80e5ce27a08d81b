/*
 * Holds one type name's running count and byte total, and prints them as a right-aligned row: the
 * count in 10 columns, the total in 15, then two spaces and the name.
 */
package com.zenvenix.tools;

import java.io.PrintStream;

public class AccumulatorEntry {
	int totalOfType;
	long totalSize;
	String typeName;
	
	
	AccumulatorEntry(String typeName)
	{
		totalOfType = 0;
		totalSize   = 0;
		this.typeName=typeName;
	}

	void Accumulate(int totalBytes)
	{
		totalOfType++;
		totalSize += totalBytes;
	}

	public static String padLeft(String arg, int length)
	{
		// A string already at or over the length comes back unchanged, never truncated.
		int pad = length - arg.length();
		if (pad > 0) {
			StringBuffer buf = new StringBuffer(length);
			for (int i=0; i < pad; i++) buf.append(' ');
			buf.append(arg);
			arg = buf.toString();
		}
		return arg;
	}

	void dump(PrintStream out) {
		out.println(padLeft(Integer.toString(totalOfType), 10) +
			    padLeft(Long.toString(totalSize), 15) +
			    "  " +
			    typeName);
	}
}
