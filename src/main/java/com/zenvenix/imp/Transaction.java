package com.zenvenix.imp;

import com.zenvenix.AbortException;
import com.zenvenix.FatalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public
abstract
class Transaction
extends com.zenvenix.Transaction
{
  // internal use only
    protected static final int ONEPHASE = 0;
    protected static final int PREPAREPHASE = 1;
    protected static final int FINALPHASE = 2;

// Internal constants
     private static final int OLD_READONLY = 1;
     private static final int OLD_UPDATE  = 2;


  public int                type;        // the transaction type
  boolean             aborted = false; // true = previous transaction aborted
  private boolean             abortInProgress = false; // true = abort is running
  boolean commitOrCheckpointInProgress = false;
  protected boolean prepared = false;

  protected ObjectManager om;
  int foo;


/**
  Create a new persistent store transaction.
*/
static public com.zenvenix.Transaction begin (int type)
{
  // map the old type codes onto the current ones
  if (type == OLD_READONLY)
    type = readOnly;
  else if (type == OLD_UPDATE)
    type = update;

  ObjectManager om = ObjectManager.assureCurrent();

  // The object manager is locked so that the check for an existing transaction and the start of
  // the new one happen as one step.
  synchronized(om)
  {
    om.assureActive("begin transaction in");
    if (om.tx != null)
      throw new TransactionInProgressException(om.tx);

    // Only the transaction types 4 through 7 are accepted.
    Transaction.checkTransactionType(type);


    Transaction tx = om.sv.makeTransaction(type);
    tx.beginInternal();
    return tx;
  }
    
}



private static void checkTransactionType (int type)
{
  switch (type)
  {
    case 4:
    case 5:
    case readOnly:
    case update:
      break;
    default:
      throw new IllegalArgumentException ("Invalid transaction type: "+type);
  }
}



public void beginInternal ()
{
    try
    {
        serverBegin();

        // The server begins first. The object manager then starts, and raises barriers unless the
        // storage layer keeps them down across transactions.
        om.begin(this, !om.sv.leaveBarriersDownAcrossTransactions());

// we call this after object manager begin. so that map gets setup
        this.serverAfterBegin();
    }
    catch (ObjectStoreException OSE)
    {
        // om.tx is non-null only if om.begin got far enough to register this transaction. In that
        // case the server side is rolled back and the slot is cleared before rethrowing.
        if (om.tx!=null)			// we started, and need to abort
        {serverAbort(); om.tx = null;}

        throw OSE;
    }
}


public static com.zenvenix.Transaction current ()
{
  Transaction transaction = ObjectManager.assureCurrent().tx;
  if (transaction == null)
    throw new NoTransactionInProgressException();

  return transaction;
}


/**
  Return true if a transaction is in progress on the current thread.  You
  can find out which one by using <code>Transaction.current()</code>.
*/
public static boolean inTransaction()
{
  // The Session is checked first because assureCurrent would throw when no session is current.
  if (Session.getCurrent() != null && ObjectManager.assureCurrent().tx != null) 
    return true;
  else
    return false;
}



// ----------------------------
// instance methods
// ----------------------------

public void commit ()
{commitInternal(om.defaultCommitRetain);}


public void commit (int retainType)
{
  ObjectManager om = this.om;
  ObjectManager.checkRetain (retainType, true, true);
  commitInternal(retainType);
}


void commitInternal (int retainType)
{doCommitOrCheckpoint(retainType, false, ONEPHASE);}


protected void doCommitOrCheckpoint (int retainType, boolean checkpoint, int phaseCode)
{
  synchronized(om.checkCurrent())
  {
    assureThisTransaction();

// foo is reset on each commit or checkpoint and is not read anywhere in this class.
foo = 0;
    try {
        commitOrCheckpointInProgress = true;

    	if(checkpoint) {
          // A checkpoint commits and finalizes, then restarts the same transaction object. With
          // retain type 3, barriers are always left down on the restart.
          om.commit(retainType);
	      serverCheckpoint();
	      om.finalizeCommit(retainType);
	      om.callAfterCompletionHandlers(true);

	      om.begin(this, (checkpoint && (retainType == RETAIN_READONLY)) ? false : !om.sv.leaveBarriersDownAcrossTransactions());
       serverAfterCheckpoint();
        }
        else {
          doPhasedCommit(retainType, phaseCode);
          om.callAfterCompletionHandlers(true);
        }
    }
    catch (FatalException FE)
    {
      throw FE;
    }
    catch (AbortException AE)
    {
      throw AE;
    }
    catch (Exception e) // other JVM exception or error occurred
    {
        // An XA internal exception is matched by class name, so no compile-time dependency is
        // needed, and it passes through unwrapped. Every other non-abort exception becomes an
        // AbortException that carries the original stack trace.
        if (e.getClass().getName().equalsIgnoreCase("com.zenvenix.xa.imp.InternalXAException")) throw (RuntimeException) e;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        e.printStackTrace(pw);
        pw.flush();
        throw new AbortException(
            "An exception occurred during a " + (checkpoint ? "checkpoint.\n" : "commit.\n") +
            "Stack trace at point of original failure:\n" +
            "*****************************************\n" +    
            baos + "*****************************************\n" ,
            e );
    }
    finally {
        // After a prepare phase the transaction stays flagged as in progress and prepared until
        // the final phase or a one-phase commit clears both flags.
        if (phaseCode == PREPAREPHASE){
            prepared = true;
        }
        else {
            prepared = false;
            commitOrCheckpointInProgress = false;
        }
    }
  }
}


private void doPhasedCommit(int retainType, int phaseCode)
{
    // Retain type 5 commits as type 4, then forgets the transient objects once the commit is
    // finalized.
    boolean retainTransient = retainType == RETAIN_TRANSIENT;
    if (retainTransient) retainType = RETAIN_UPDATE;

    //Do NOT call om.commit for the final phase of a 2 phase commit;
    //it has already been called in the prepare phase.
    if (phaseCode != FINALPHASE){
        om.commit(retainType);
    }

    boolean SLIsReadOnly = false;
    // Prepare reports whether the storage layer found the transaction read-only. If it did, the
    // transaction is finalized now, since no final phase follows.
    if (phaseCode == PREPAREPHASE) {
        SLIsReadOnly = serverPrepare();
    }
    else {
		serverCommit(phaseCode == ONEPHASE);
    }
    /* only finalize for a commit if this is not the prepare phase,
		or the prepare phase found the transaction read-only */

    if (phaseCode != PREPAREPHASE || SLIsReadOnly){
        om.finalizeCommit(retainType);

		if (retainTransient) {
		    om.forgetObjectsInDatabase(null, false, true);
        }
    }
}


public void abort ()
{abort(om.defaultAbortRetain);}


public void abort (int retain)
{
    // An abort triggered from within an abort, for example by a completion handler, is ignored
    // rather than run twice.
    if(abortInProgress) /* detect reentrancy */
		return;

	ObjectManager om = this.om;
	ObjectManager.checkRetain (retain, true, true);

	synchronized(om.checkCurrent()) {
        assureThisTransaction();
        
        try {
            abortInProgress = true;
            serverAbort();
    		boolean retainTransient = retain == RETAIN_TRANSIENT;
	    	if (retainTransient) retain = RETAIN_UPDATE;
            om.abort(retain);
			if (retainTransient)
				om.forgetObjectsInDatabase(null, false, true);
        }
        finally
        {
            // Completion handlers run and the transaction is marked aborted even if the server or
            // object manager abort throws.
            om.callAfterCompletionHandlers(false);

            abortInProgress = false;
            aborted = true;
        }
    }
}


public void checkpoint ()
{checkpoint(om.defaultCommitRetain);}


public void checkpoint (int retainType)
{
  switch (retainType)
  {
    case RETAIN_STALE:
    case RETAIN_HOLLOW:
      break;
    case 3:
      ObjectManager om = this.om;
      // Retain type 3 is kept only when whichProduct() returns 3 and com.zenvenix.checkpointREADONLY is
      // true. Otherwise it becomes type 2.
      if (  ( ObjectManager.whichProduct() == 3) 
	      && ! (Boolean.valueOf( this.om.getProperty("com.zenvenix.checkpointREADONLY", "false")).booleanValue() ))
         retainType = 2; // unless the property is set, checkpoint behaves like commit here
      break;
    // Retain types 4 and 5 would drop objects that a continuing transaction still needs, so a
    // checkpoint turns them into type 2.
    case RETAIN_UPDATE:
    case RETAIN_TRANSIENT:
      retainType = RETAIN_HOLLOW;
      break;
    default:
      throw new IllegalArgumentException ("Invalid retain argument to Transaction.checkpoint(): "+ObjectManager.retainTypeName(retainType));
  }

  doCommitOrCheckpoint(retainType, true, ONEPHASE);
}


/**
  Set the default retain used for both <code>abort</code> and
  <code>commit</code>.
*/
public static void setDefaultRetain (int newRetain)
{
  ObjectManager om = ObjectManager.assureCurrent();

  synchronized (om)
  {
    ObjectManager.checkRetain (newRetain, true, true);
    om.defaultAbortRetain = newRetain;
    om.defaultCommitRetain = newRetain;
  }
}


/**
  Set the default retain that will be used by <code>abort</code>.
*/
public static void setDefaultAbortRetain (int newRetain)
{
  ObjectManager om = ObjectManager.assureCurrent();

  synchronized (om)
  {
    ObjectManager.checkRetain (newRetain, true, true);
    om.defaultAbortRetain = newRetain;
  }
}


/**
  Set the default retain that will be used by <code>commit</code>.
*/
public static void setDefaultCommitRetain (int newRetain)
{
  ObjectManager om = ObjectManager.assureCurrent();

  synchronized (om)
  {
    ObjectManager.checkRetain (newRetain, true, true);
    om.defaultCommitRetain = newRetain;
  }
}


/**
  Return the transaction type.
*/
public int getType()
{
  synchronized(om.checkCurrent())
  {
    assureThisTransaction();
    return getTypeInternal();
  }
}


// internal method used by com.zenvenix.imp method
protected int getTypeInternal ()
{
	return type;
}

// needed by hasLockContention()
public abstract boolean serverHasLockContention();

/**
  Check whether lock contention is present in the current transaction.
  @exception NoTransactionInProgressException if there is no
       current transaction for this thread.
*/
public static boolean hasLockContention()
{
  ObjectManager om = ObjectManager.assureCurrent();

  synchronized(om)
  {
    assureTransaction();
    return om.tx.serverHasLockContention();
  }
}


public static int getPriority()
{
  ObjectManager om = ObjectManager.assureCurrent();

  synchronized(om)
  {return om.sv.serverGetTransactionPriority();}
}


public static void setPriority(int priority)
{
  // The priority must fit in an unsigned 16-bit value, 0 to 65535.
  if ( (priority < 0) || (priority > 0xFFFF) )  
    throw new IllegalArgumentException("Illegal priority argument to Transaction.setPriority: "+priority);

  ObjectManager om = ObjectManager.assureCurrent();
  synchronized(om) {om.sv.serverSetTransactionPriority(priority);}
}

public Session getSession ()
{
  synchronized(om)
  {
    if (om.isActive())
		return om;
	else
		return null;
  }
}

public abstract long getCurrentTransactionId();


static void assureNoTransaction()
{
  ObjectManager om = ObjectManager.assureCurrent();
  if (om.tx != null)
		throw new TransactionInProgressException (om.tx);
}


static void assureTransaction()
{
  ObjectManager om = ObjectManager.assureCurrent();
  if (om.tx == null)
		throw new NoTransactionInProgressException();
}


/**
 * This requires that the calling thread's current session has this exact transaction active, not
 * just any transaction.
 */
void assureThisTransaction()
{
  ObjectManager om = ObjectManager.assureCurrent();
  if (om.tx != this)
    throw new NoTransactionInProgressException();
}



/**
  Creates a new Transaction
*/
public Transaction (int type, ObjectManager om) 
{
  this.type = type;
  this.om = om;
}


/**
  Return true if this transaction has been aborted.
*/
public boolean isAborted()
{return aborted;}


/**
  Return true if this transaction is active.
*/
public boolean isActive()
{return om.tx == this;}

public boolean isPreparedButNotCommitted(){
    return prepared;
}

public abstract void serverBegin();
public void serverAfterBegin(){}
public abstract boolean serverPrepare();
public abstract void serverCommit(boolean onePhase);
public abstract void serverAbort();
public abstract void serverCheckpoint();
public void serverAfterCheckpoint(){}


}
