/*
 * Runs garbage collection on each database named on the command line, after opening it in mode 7
 * and closing it, and reports the unreferenced-object count from the returned properties. Flags
 * and names are handled in one left-to-right pass, so -detail lists all properties only for
 * databases named after it.
 */
package com.zenvenix.tools;

import com.zenvenix.Session;
import com.zenvenix.imp.Database;

import java.util.Properties;

class GCDB
{
    static {
	// Load the btree node factory class.
	try {
    	    Class.forName("com.zenvenix.util.BTreeNodeFactory");
	} catch (Exception ignore) {
	}
    }

    public static void main(String[] argv)
    {
	if (argv.length < 1) {
	    System.err.println("usage: [-detail] dbname.odb ...");
	    System.exit(1);
	}
	
	Session session = Session.create(null, null);
	session.join();

	boolean detail = false;

	for (int i=0; i < argv.length; i++) {
	    if (argv[i].startsWith("-detail")) {
		detail = true;
	    } else {
		Database db = (Database)Database.open(argv[i], 7);
		db.close();
		// A null result means GC is unavailable; a result without the count property is reported
		// separately.
		Properties ret = db.GC(null);
		
		if (ret == null) {
		    System.err.println("GC is not available");
		} else {
		    
		    String gcObjectsString = 
			ret.getProperty("Unreferenced Objects");
		    
		    if (gcObjectsString == null) {
			System.err.println("Unable to determine outcome" + 
			    " of GC operation.");
		    } else {
			System.out.println("Reclaimed " + gcObjectsString + 
			    " unreachable objects.");
		    }

		    if (detail) {
			ret.list(System.out);
		    }
		}
	    }
	}
    }
}
