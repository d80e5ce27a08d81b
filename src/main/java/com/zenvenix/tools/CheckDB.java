/*
 * Checks each database named on the command line within one session. It opens each in auto-open
 * mode 6, or 7 when the first argument starts with -openUpdateForRecovery, resolves its schema
 * classes through ClassBuilder, and runs check to standard output inside a transaction.
 */
package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNeedsRecoveryException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;

class CheckDB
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
		Session session = Session.create(null, null);
		session.join();
		if (argv.length < 1) {
	    	if (ObjectStore.whichProduct() == 2) {
				System.err.println("usage: osjcheckdb [-openUpdateForRecovery] dbname.odb...");
		    } else {
				System.err.println("usage: osjcheckdb dbname.odb...");
		    }
	    	session.terminate();
	    	System.exit(1);
		}
	
		int openMode = 6;
	
		ObjectStore.setAutoOpenMode(openMode);
	
		boolean openUpdate = false;
		int exitValue = 0;
	 	 
		if (argv[0].startsWith("-openUpdateForRecovery")) {
		    openUpdate = true;
		    openMode = 7;
		    ObjectStore.setAutoOpenMode(openMode);
		}

		try {
	    	// Only the first argument is read as the flag, so it is skipped when set.
	    	for (int i = openUpdate ? 1 : 0; i < argv.length; i++) {
				Database db = null;
				try {
	    	    	db = Database.open(argv[i], openMode);
				} catch (DatabaseNeedsRecoveryException DNRE) {
	    	    	System.err.println("The database " + argv[i] + " requires recovery but\n" +
					"has only been opened for readonly by osjcheckdb.\n" +
					"Use the -openUpdateForRecovery option to open it\n" +
					"for update and recover the database."); 
	    	    	// A database needing recovery is skipped and the exit status becomes 1, while
	    	    	// the remaining names are still checked.
	    	    	exitValue = 1;
	    	    	continue;
				}
					
				Transaction t = Transaction.begin(openMode);
				ClassBuilder.findAllClasses(db);
				db.check(System.out);
				t.commit();
				db.close();
	    	}
		} finally {
			// Runs even when an open or check throws, so the session ends before any exception
			// leaves main.
			session.terminate();
		}
		System.exit(exitValue);
    }
}
