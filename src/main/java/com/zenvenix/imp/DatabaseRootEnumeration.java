package com.zenvenix.imp;

import com.zenvenix.StaleEnumeratorException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Implementation of class {@link com.zenvenix.DatabaseRootEnumeration}.
 */
public class  DatabaseRootEnumeration extends com.zenvenix.DatabaseRootEnumeration {
    private Enumeration serverEnumeration;
    /**
     * Captured at construction; nextName rejects use from any other transaction.
     */
    private com.zenvenix.Transaction txn = Transaction.current();
    private boolean hasMore;

    /** Creates an instance of DatabaseRootEnumeration using a server enumeration of database roots
     *  as the argument.
     */
    public DatabaseRootEnumeration(Enumeration svrEnumeration) {
        serverEnumeration = svrEnumeration;
        // hasMore is computed right away, so the server enumeration is already queried in the
        // constructor.
        setMore();
    }

    /**
     * Returns <code>true</code> if and only if
     * there is at least one additional database root to yield.
     *
     * @return <code>true</code> if and only if
     *         there is at least one database root
     *         to yield, in the next invocation of <code>nextElement</code>.
     */
    @Override
    public synchronized boolean hasMoreElements() {
        // There is no transaction check here, so this still answers after the enumeration has gone
        // stale.
        return hasMore;
    }
    
    /** 
     * Returns the next database root in the DatabaseRootEnumeration as an <code>Object</code>.
     * <p>
     * This method is equivalent to <code>nextName</code>;
     * it is needed to implement <code>java.util.Enumeration</code>.
     *</p>
     *
     * @return The next database root in the 
     *         <code>DatabaseRootEnumeration</code>.
     * @exception java.util.NoSuchElementException If there are no more elements in 
     *                           this <code>DatabaseRootEnumeration</code>.
     */
    @Override
    public Object nextElement() {
        return nextName();
    }

    /**
     * Returns the name of the next database root in the enumeration.
     *
     * @return The name of the next database root in the enumeration.
     * @exception java.util.NoSuchElementException If there are no more elements in 
     *                           this <code>DatabaseRootEnumeration</code>.
     * @exception StaleEnumeratorException  If this class is used
     *                                     in a different transaction from the one in
     *                                     which it was created.
     */
    @Override
    public synchronized String nextName() {
        // The staleness check comes before the exhaustion check, so a stale enumeration throws
        // StaleEnumeratorException even when no roots remain.
        if (com.zenvenix.imp.Transaction.current() != txn) {
            throw new StaleEnumeratorException("DatabaseRootEnumeration");
        }
        if(!hasMore)
            throw new NoSuchElementException("The DatabaseRootEnumeration has no more database roots to yield.");
        String rootName;
        rootName = (String)(serverEnumeration.nextElement());
        setMore();
        return rootName;
    }

    private void setMore() {
        // A null server enumeration counts as empty.
        hasMore = (serverEnumeration != null && serverEnumeration.hasMoreElements());
    }

}
