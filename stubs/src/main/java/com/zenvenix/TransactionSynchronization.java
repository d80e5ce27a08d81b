// Stand-in for the object store's transaction callback interface
// (com.zenvenix.TransactionSynchronization), written from BasicTransactionSynchronization and
// ObjectManager, which calls it around each transaction.
package com.zenvenix;

public interface TransactionSynchronization {

    void afterBegin();

    void beforeCompletion();

    void afterCompletion(boolean committed);
}
