// Stand-in for the object store's change callback interface (com.zenvenix.ChangeSynchronization),
// written from BasicChangeSynchronization and ObjectManager, which calls it as objects are
// created, updated and destroyed in an update transaction.
package com.zenvenix;

public interface ChangeSynchronization extends TransactionSynchronization {

    void afterCreated(Object x);

    void beforeDestroyed(Object x);

    void afterUpdated(Object x);
}
