package com.zenvenix;

/**
 * The Session class encapsulates the notion of the connection to an ObjectStore
 * server and the operations it services.
 *
 * <P>
 * A thread calls <code>Session.join()</code> after
 * <code>Session.create()</code> to work in a session.  A
 * <tt>ThreadLocal</tt> session is used to implicitly associate the current
 * session with a thread.
 *
 **/
public abstract class Session {

    /** The name of this session; "Session" followed by a counter if none was given.  */
    private String name;

    /** Is this session active.  */
    private boolean isActive = true;

    /** Is this session being terminated.  */
    private boolean beingTerminated = false;

    /** Was this session terminated by a fatal exception.  */
    private boolean isTerminatedFatal = false;

    /** A counter to track sessions names.  */
    private static int nameCounter = 0;

    /** s_currentSession is a ThreadLocal var.  */
    private static ThreadLocal s_currentSession = new ThreadLocal();

    /**
     * Creates a new session.  This static method acts like a factory on the
     * Session class.
     *
     * @param  host  the network connection string of the server.
     * @param  props  Properties that describe a connection.
     */
    public static Session create(String host, java.util.Properties props) {
        // Every session is built as an ObjectManager. terminate() and remapObject() rely on this
        // in their casts.
        return new com.zenvenix.imp.ObjectManager(host, props, null);
    }
    public static Session create(String host, java.util.Properties props, String sessionName) {
        return new com.zenvenix.imp.ObjectManager(host, props, sessionName);
    }


    /**
     * Terminate a session, aborting any uncommitted transaction.
     */
    public void terminate() {
        terminate(false);
    }

    /**
     * Join this session.  All operations done on this thread will be tied to
     * this session.
     * If this thread already belongs to this session nothing is done.
     *
     *
     * @exception WrongSessionException when a thread attempts to join a session but is
     *                                 already joined to a different one.
     */
    public synchronized void join() {
        // A terminated session cannot be joined. getCurrent() returns null for an inactive
        // session, so a thread still holding a terminated one can join another without calling
        // leave() first.
        assureActive("join");
        Session cur = getCurrent();
        if (cur == this) {
            // nothing to do
        } else if (cur == null) {
            ThreadLocal sct = s_currentSession;
            sct.set(this);
        }
        else {
            throw new WrongSessionException("Attempt to join session " + name +
                ", but the current thread is already associated with session " +
                cur.getName() + ".");
        }
    }

    /**
     * Leave this session and associate the thread with no session.
     * If the thread is not in a session nothing is done.
     */
    public static void leave() {
        // This affects only the calling thread. The session stays active, and other threads'
        // associations are untouched.
        ThreadLocal sct = s_currentSession;
        sct.set(null);
    }

    /**
     * Get the current <code>Session</code> for this thread.
     *
     * @return Current <code>Session</code> or <code>null</code> if the
     *         thread is not currently in an active <code>Session</code>.
     */
    public static Session getCurrent() {
        ThreadLocal sct = s_currentSession;
        Session c = (Session) sct.get();
        // A terminated session still stored for this thread is reported as none, but it is not
        // removed from the ThreadLocal.
        if (c == null || ! c.isActive()) {
            return null;
        }
        else {
            return c;
        }
   }

    /**
     * Returns the current Transaction in this Session.
     *
     */
    public abstract Transaction currentTransaction();

    /**
     * Are we currently in a transaction.
     *
     */
    public abstract boolean inTransaction();

    /**
     * Are we currently in an active session.
     *
     */
    public final boolean isActive() {
        return isActive;
    }

    /**
     * Get the name of this session
     */
    public final String getName() { return name; }

    public abstract java.util.Properties getCounters(boolean reset);


    /**
     * Creates a session
     * Called via subclass constructor.
     */
    protected Session(String sessionName) {
        // Set the "name" of this session.  If the session was created with
        // the null name create a name like "Session1".
        if (sessionName == null) {
            // The counter is pre-incremented and shared by all sessions, so the first unnamed
            // session is "Session1" and the next is "Session2".
            name = "Session" + ++nameCounter;
        }
        else {
            name = sessionName;
        }
    }

    /**
     * Returns a string representation of this object.
     *
     */
    public String toString() {
        return getClass().getName() + "(" + name + ")@" +
            Integer.toHexString(hashCode());
    }

    /**
     * Terminate the session.
     * Any open transaction is aborted.
     */
    protected synchronized void terminate(boolean terminateOM) {
        // Repeat or re-entrant calls return at once. The flag is never reset, so a session
        // terminates only once.
        if (this.beingTerminated) return;
        this.beingTerminated = true;

        // Check for the debug print counters property setting.
        if (Boolean.valueOf (
                ((com.zenvenix.imp.ObjectManager) this).getProperty (
                "com.zenvenix.printCounters")).booleanValue()) {
            // Boolean.valueOf gives false for a missing (null) property. Counters print only when
            // the property is "true", in any case.
            getCounters(false).list(System.err);
        }

        // Keep any exception from the abort and go on with the
        // termination sequence; it is reported afterwards.
        Exception earlierInTerminate = null;
        try {
          abortTransactionInTerminate();
        }
        catch (Exception e) {
          earlierInTerminate = e;
        }

        // The session is marked inactive before terminateInternal runs. So assureActive and
        // getCurrent treat it as ended during and after the cleanup, even if the abort failed.
        this.isActive = false;
        this.isTerminatedFatal = terminateOM;
        terminateInternal();

        // Now do the exception processing that corresponds to the try/catch
        // block around abortTransactionInTerminate
        if (earlierInTerminate != null) {
          String emessage = earlierInTerminate.getClass().getName();
          // The match is on the exact class name, so a subclass of that class is wrapped like any
          // other exception.
          if(emessage.equals("com.zenvenix.test.ObjectStore.DebugException")) {
            throw (RuntimeException)earlierInTerminate;
          }
          else {
            // any other exception is reported as a FatalInternalException
            throw new FatalInternalException(
              "Exception occurred while aborting transaction " +
              earlierInTerminate);
          }
        }
    }

    /**
     * If the current session is not active throws an exception.
     * @param op identifies the operation trying to be performed. Used in exception text.
     */
    public void assureActive(String op) {
        // The message records whether termination came from a fatal exception, as set from
        // terminateOM.
        if (!isActive)
            throw new com.zenvenix.NoSessionException("Attempt to " + op +
                " session " + name + ", which was terminated" +
                (isTerminatedFatal ? " by a fatal exception." : "."));
    }

    protected abstract void terminateInternal();

    protected abstract void abortTransactionInTerminate();

    // Remaps the object for this session.
    public com.zenvenix.IPersistent remapObject (com.zenvenix.IPersistent pbo) {
        // This relies on the session being an ObjectManager, which create() always builds.
        return ((com.zenvenix.imp.ObjectManager)this).remapObjectInternal(pbo);
    }

    /**
     * Returns the properties of this session.
     */
    public abstract java.util.Properties getSessionProperties();

    /**
     * Returns the session property for the argument name.
     */
    public abstract String getSessionProperty(String name);

    /**
     * Add a <b>TransactionSynchronization</b> to this Session.
     *
     * @see TransactionSynchronization
     */
     public abstract void addTransactionSynchronization(
		TransactionSynchronization txnSync);

    /**
     * Remove a TransactionSynchronization that was previously added.
     *
     * @see TransactionSynchronization
     */
     public abstract void removeTransactionSynchronization(
		TransactionSynchronization txnSync);

}
