/*
 * Prints the contents of each database named on the command line, opened read-only inside a
 * read-only transaction after ClassBuilder resolves its schema classes. Options are read in one
 * left-to-right pass, so -showObjs, -showData and -query affect only databases named after them,
 * and prefixes such as -showO or -q are enough to match. A query argument has the form
 * elementType::expression and is passed to show.
 */
package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.query.Query;

class ShowDB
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
	    System.err.println("usage: osjshowdb [-showObjs] [-showData] [-query \"elementType::expression\"] dbname.odb...");
	    System.exit(1);
	}

	Session session = Session.create(null, null);
	session.join();
	ObjectStore.setAutoOpenMode(ObjectStore.READONLY);
	
	boolean showObjs = false;
	boolean showData = false;
	Query query = null;
	
	try {
	    for (int i=0; i < argv.length; i++) {
		if (argv[i].startsWith("-showO")) {
		    showObjs = true;
		} else if (argv[i].startsWith("-showD")) {
		    showData = true;
		} else if (argv[i].startsWith("-q")) {
		    // Consumes the next argument as the query text; when none is left the tool exits with
		    // status 1.
		    i++;
		    if (i == argv.length) {
			System.err.println("-query needs a value: elementType::expression");
			System.exit(1);
		    } 
		    try {
			String queryString = argv[i];
			Class elementType = getElementType(queryString);
			String expression = getQueryExpression(queryString);
			query = new Query(elementType, expression);
		    } catch (StringIndexOutOfBoundsException e) {
			System.err.println("Invalid Query String.  Needs \"::\"between the elementType and expression");
			System.exit(1);
		    } catch (ClassNotFoundException e) {
			System.err.println("Invalid element type threw exception: "+e);
			System.exit(1);
		    }
		} else {
		    Database db = Database.open(argv[i], ObjectStore.READONLY);
		    Transaction t = Transaction.begin(Transaction.readOnly);
		    ClassBuilder.findAllClasses(db);
		    if (query == null) {
			db.show(System.out, showObjs, showData);
		    } else {
			db.show(System.out, showObjs, showData, query);
		    }
		    t.commit();
		    db.close();
		}
	    }
	} finally {
	    // Terminates the session even when opening or showing a database throws.
	    session.terminate();
	}
	System.exit(0);
    }
    
    /**
     * Parses out the element type from the entire query string
     * using delimiter as "::".
     */
    private static Class getElementType(String queryString)
    	throws ClassNotFoundException, StringIndexOutOfBoundsException
    {
	// For com.x.Item::a > 1 this yields com.x.Item, which Class.forName must find on the client's
	// class path.
	int endOfClass = queryString.indexOf("::");
	String className = queryString.substring(0, endOfClass);
	return Class.forName(className);
    }

    /**
      * Parses out the expression from the entire query string
      * using the delimiter as "::".
      */
    private static String getQueryExpression(String queryString)
    	throws StringIndexOutOfBoundsException
    {
	// Everything after the first :: is the expression, so a later :: stays inside it.
	int startOfExpression = queryString.indexOf("::") + 2;
	return queryString.substring(startOfExpression);
    }
}
