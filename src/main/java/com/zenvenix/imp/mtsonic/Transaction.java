/*
 * Wraps an object-table transaction for the server. Begin starts the table transaction and takes a
 * new id from the server's counter; commit and abort end it; a checkpoint is a one-phase commit
 * followed by a fresh begin. I/O failures in begin and commit go through the server's IOFailure,
 * which throws. Static helpers check whether a transaction is in progress and whether it allows
 * updates.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

public final class Transaction extends com.zenvenix.imp.Transaction {

    Server sv;
    long currentTransactionId;

    public void serverBegin() {
	try {
	    sv.objectTable.begin(type);
	} catch (IOException IOE) {
	    sv.IOFailure(IOE);
	}
	// Taken only after the table begin succeeds, because IOFailure throws.
	currentTransactionId = sv.allocateTransactionId();
    }

    public void serverAfterBegin() {
	if (sv.currentDatabase != null) {
	    sv.currentDatabase.makeInUse();
	}
    }

    /**
     * Two-phase commit is not supported.
     */

    public boolean serverPrepare() {
	throw new ObjectStoreException("two phase commit is not implemented");
    }

    public void serverCommit(boolean onePhase)  {
	
	// serverPrepare always throws, so a two-phase request commits nothing.
	if (!onePhase) {
	    serverPrepare();
	}
	try {
	    sv.objectTable.commit();
	} catch (IOException IOE) {
	    sv.IOFailure(IOE);
	}
    }

    public void serverAbort() {
	try {
	    sv.objectTable.abort();
	} catch (IOException IOE) {
	    // A failed abort is reported as a fatal internal error, not as an abort.
	    throw new FatalInternalException("IOException inside abort");
	}
    }

    public void serverCheckpoint() {
	serverCommit(true);
    }

    public void serverAfterCheckpoint() {
	// Restarts a transaction after the checkpoint's commit, with a new transaction id.
	serverBegin();
	serverAfterBegin();
    }

    public boolean serverHasLockContention() { return false; }

    public long getCurrentTransactionId() {
	return currentTransactionId;
    }

    Transaction(Server sv, int type, ObjectManager om) {
	super(type, om);
	this.sv = sv;
    }

    static void assureNone(String operation) {
	if (inTransaction()) {
	    throw new TransactionInProgressException("Attempt to " + operation + " with a transaction in progress.");
	}
    }

    static void assure(String operation) {
	if (!inTransaction()) {
	    throw new NoTransactionInProgressException("Attempt to " + operation + " without a transaction in progress.");
	}
    }

    static void assureUpdate(String operation) {
	assure(operation);
	int type = com.zenvenix.Transaction.current().getType();
	// Type code 4 passes as well as update.
	if ((type != update) &&
	    (type != 4)) {
	    throw new UpdateReadOnlyException("Attempt to " + operation + " without an update transaction in progress.");
	}
    }
}
