package com.zenvenix;

/**
 * Public face of transactions; the static calls delegate to com.zenvenix.imp.Transaction for the
 * calling thread.
 */
public abstract class Transaction implements ObjectStoreConstants {

    //
    // Begin a transaction of the given type.
    //
    public static Transaction begin(int idType)
    {
        return(com.zenvenix.imp.Transaction.begin(idType));
    }

    public static Transaction current()
    {
        return(com.zenvenix.imp.Transaction.current());
    }

    public static boolean inTransaction()
    {
        return(com.zenvenix.imp.Transaction.inTransaction());
    }

    public abstract void commit();
    public abstract void commit(int options);

    public abstract void abort();
    public abstract void abort(int options);

    public abstract void checkpoint();
    public abstract void checkpoint(int options);

    /**
     * Type codes passed to begin(); Snapshot always uses readOnly.
     */
    public static final int readOnly = 0x6;
    public static final int update = 0x7;

    /**
     * Commit option and default retain setting that keeps committed objects hollow in the cache.
     */
    public static final int COMMIT_WARM = RETAIN_HOLLOW;

    //
    // Sets the default retain setting.
    //
    public static void setDefaultRetain(int retainCount)
    {
        com.zenvenix.imp.Transaction.setDefaultRetain(retainCount);
    }

    //
    // Sets the default retain setting used on abort.
    //
    public static void setDefaultAbortRetain(int retainCount)
    {
        com.zenvenix.imp.Transaction.setDefaultAbortRetain(retainCount);
    }

    //
    // Sets the default retain setting used on commit.
    //
    public static void setDefaultCommitRetain(int retainCount)
    {
        com.zenvenix.imp.Transaction.setDefaultCommitRetain(retainCount);
    }

    //
    // Return transaction type associated with given transaction
    //
    public abstract int getType();

    //
    //  Return true if there is lock contention.
    //
    public static boolean hasLockContention()
    {
        return(com.zenvenix.imp.Transaction.hasLockContention());
    }

    /**
      * Returns the transaction priority value.
      *
      * @return
      *    The locking transaction priority value.
      */

     public static int getPriority()
     {
         return (com.zenvenix.imp.Transaction.getPriority());
     }

     /**
      * Sets the transaction priority value.
      *
      * @param  transactionPriority
      *    The locking transaction priority value.
      */

     public static void setPriority( int transactionPriority )
     {
         com.zenvenix.imp.Transaction.setPriority(transactionPriority);
     }

     //  Return session associated with given transaction
     public abstract Session getSession();

    //
    // Returns true if this transaction was aborted, and false otherwise.
    //
    public abstract boolean isAborted();

    //
    // Returns true if this transaction is active, and false otherwise.
    //
    public abstract boolean isActive();


    /**
     * Protected so that instances come only from begin() or current().
     */
    protected Transaction()
    {
    }

}
