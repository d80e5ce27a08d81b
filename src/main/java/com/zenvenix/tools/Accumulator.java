/*
 * Tallies a count and byte total per type name, then prints them as a table sorted by name.
 * Accumulate finds or appends one AccumulatorEntry; dump sorts the vector in place before printing
 * each row.
 */
package com.zenvenix.tools;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

public class Accumulator {

	/**
	 * Order is first-seen until sort rewrites it; 101 is only the initial capacity.
	 */
	private Vector entries = new Vector(101);

	public Accumulator() {
	}

	public void reset()
	{
		entries.removeAllElements();
	}

	public void Accumulate(String typeName, int totalBytes)
	{
		AccumulatorEntry entry = null;

		Enumeration e = entries.elements();
		while(e.hasMoreElements()) {
			AccumulatorEntry ent =
				(AccumulatorEntry)e.nextElement();
			// Exact, case-sensitive match where the first match wins, so each name keeps a single
			// entry.
			if (ent.typeName.equals(typeName)) {
				entry = ent;
				break;
			}
		}
		
		if (entry == null) {
			// Didn't find matching entry - create one
			entry = new AccumulatorEntry(typeName);
			entries.addElement(entry);
		}
		entry.Accumulate(totalBytes);
	}

	Enumeration elements() {
		return entries.elements();
	}

	public void dump(PrintStream out)
	{
		out.println();
		out.println("     Count    Total Bytes  Type");
		out.println("     =====    ===========  ====");

		// Sort the vector in alphabetic order by class name.
		sort();
		// Print the entries in order.
		Enumeration e = elements();
		while (e.hasMoreElements()) {
			AccumulatorEntry ent =
				(AccumulatorEntry)e.nextElement();
			ent.dump(out);
		}
	}

	// Bubble sort of the entries by type name.
	public void sort() 
	{
		int nElements = entries.size();
		// Each bubble pass pushes the largest remaining name to the end: c, a, b becomes a, c, b
		// and then a, b, c in the first pass.
		for (int i=nElements; i >= 0; i--) {
			for (int j=0; j < (i-1); j++) {
				AccumulatorEntry e1 = 
					(AccumulatorEntry) entries.elementAt(j+1);
				AccumulatorEntry e2 =
					(AccumulatorEntry) entries.elementAt(j);
				if (e1.typeName.compareTo(e2.typeName) < 0) {
					// swap the elements
					AccumulatorEntry tmp = e1;
					entries.setElementAt(e2, j+1);
					entries.setElementAt(tmp, j);
				}
			}
		}
	}
	
}
