/*
 * Manages one domain's connection to an external authentication source through an IManagement
 * instance and keeps it alive. connect makes the first attempt and then starts a Connector thread,
 * which sleeps while connected and, after a disconnect, retries every ten seconds until it
 * succeeds or is closed. getUsers and getGroups go through getPrincipals, which waits on the
 * Connector for a connection and, when a call fails, marks it disconnected to trigger reconnection
 * before trying once more. registerListener hands the source an ExternalListener that turns its
 * events into IAuthListener calls and disconnect reports. connect must come first, since
 * m_connector exists only after it; disconnect sets the closing flag and stops the Connector.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.ConnectionException;
import com.bradetec.security.pass.mf.IEvent;
import com.bradetec.security.pass.mf.IEventDisconnected;
import com.bradetec.security.pass.mf.IEventGroupsAdded;
import com.bradetec.security.pass.mf.IEventGroupsDeleted;
import com.bradetec.security.pass.mf.IEventGroupsModified;
import com.bradetec.security.pass.mf.IEventUsersAdded;
import com.bradetec.security.pass.mf.IEventUsersDeleted;
import com.bradetec.security.pass.mf.IEventUsersModified;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.mf.IManagement;
import com.bradetec.security.pass.mf.INotificationListener;
import com.bradetec.security.pass.mf.InvalidConfigurationException;

import java.util.HashMap;

/**
 * This class handles connections to external authentication sources (SPI)
 */
final class AuthSource implements IDebuggingMasks
{
    /**
     * Milliseconds the Connector waits after a failed attempt before trying again; close cuts the
     * wait short.
     */
    public static final long TRY_AGAIN_INTERVAL = 10000L; // 10sec
    
    private IManagement  m_managementInstance;
    private String       m_domainName;
    private ILogger      m_logger;
    /**
     * Set by disconnect; getPrincipals checks it at each step and turns a closing source into
     * TimeoutException.
     */
    private boolean      m_isClosing;
    private HashMap      m_connectionParameters; 
    
    private Connector    m_connector;
    
    /**
     * Stored by registerListener and told by reconnected each time the Connector restores a
     * connection.
     */
    private IAuthListener   m_internalListener;
    
    /**
     * Only stores its arguments; no connection is made until connect.
     */
    AuthSource(IManagement  managementInstance,
               String            domainName, 
               HashMap connectionParameters,
               ILogger           logger) 
    throws Throwable
    {
        m_isClosing = false;
        m_internalListener = null;
    
        m_domainName = domainName;
        m_managementInstance = managementInstance;

        m_logger = logger;

        m_connectionParameters = connectionParameters;
        
    }

    void connect() throws Throwable
    {
        // Records whether the first attempt succeeded, so the Connector starts either idle in its
        // wait or already retrying.
        boolean alreadyConnected = false;
        
        try
        {
            m_logger.trace(64, "Connecting to external source of " + m_domainName);
            m_managementInstance.connect(m_connectionParameters);
            m_logger.logMessage("Connected to the authentication source of domain \"" + m_domainName + "\"", 7);
            m_logger.trace(64, "Connected to external source of " + m_domainName);
            alreadyConnected = true;
        } 
        catch (Throwable throwable)
        {
            m_logger.trace(64, "SPI connect failure, trace follows... ", throwable);

            // InvalidConfigurationException is rethrown even if it is also a ConnectionException,
            // as is any other failure that is not a ConnectionException; in those cases no
            // Connector is created.
            if (throwable instanceof InvalidConfigurationException ||
                !(throwable instanceof ConnectionException)
               )
            {
                // pass though
                if (throwable instanceof ConnectionException)
                {
                    m_logger.logMessage("Failed to connect to the authentication source of domain \"" 
                            + m_domainName + "\", trace follows...", throwable, 2);
                }
                else
                {
                    m_logger.logMessage("Failed to connect to the authentication source of domain \"" 
                            + m_domainName + "\", trace follows...", throwable, 2);
                }
                // throw it higher
                throw throwable;
            }
            else
            {
                // A plain ConnectionException does not stop connect: the Connector is started as
                // disconnected and keeps retrying.
                m_logger.logMessage("Failed to connect to the authentication source of domain \"" 
                        + m_domainName + "\": " + throwable.getMessage() + " - retrying...", 2);
            }
        }

        m_connector = new Connector(alreadyConnected, m_domainName, m_logger);
        
        // lauch autoreconnect
        m_connector.start();
    }

    IPasswordUser[] getUsers(long timeout) throws TimeoutException
    {
        m_logger.trace(64, "Getting users for " + m_domainName);
        
        IPasswordUser[] users = (IPasswordUser[])getPrincipals(timeout, true);
        
        m_logger.trace(64, "Got " + users.length + " users.");

        return users;
    }

    IGroup[] getGroups(long timeout) throws TimeoutException
    {
        m_logger.trace(64, "Getting groups for " + m_domainName);

        IGroup[] groups =  (IGroup[])getPrincipals(timeout, false);

        m_logger.trace(64, "Got " + groups.length + " groups.");
        
        return groups;
    }

    Object getPrincipals(long timeout, boolean getUsers) throws TimeoutException
    {
        // Allows two losses, each being either a Connector found disconnected or a failed call.
        // From a connected start, a failing call drops tryAgain to 1 and marks the Connector down.
        // The next pass finds it disconnected, drops to 0, waits and calls again, so a second
        // failure ends the loop. A start while disconnected allows only one call.
        short tryAgain = 2;

        while (tryAgain > 0)
        {
            if (!m_connector.isConnected())
            {
                --tryAgain;
                // A timeout at or below zero waits without limit; a wait that ends without a
                // connection, including one ended by close, becomes TimeoutException.
                if (!m_connector.waitUntilConnected(timeout))
                {
                    throw new TimeoutException();
                }
                if (m_isClosing)
                {
                    throw new TimeoutException();
                }
            }
            
            // at that point we are (probably) connected 
            if (m_isClosing)
            {
                throw new TimeoutException();
            }
    
            try
            {
                if (getUsers)
                {
                    // Returns IPasswordUser[] or IGroup[] as Object, which getUsers and getGroups
                    // cast back.
                    return  m_managementInstance.getUsers();
                }
                else
                {
                    return  m_managementInstance.getGroups();
                }
            }
            catch (Throwable throwable)
            {
                m_logger.trace(64, "SPI failure, trace follows...", throwable);
                if (m_isClosing)
                {
                    throw new TimeoutException();
                }
                
                // A ConnectionException is only traced here; any other failure is also logged.
                if (!(throwable instanceof ConnectionException))
                {
                    m_logger.logMessage("SPI failure, trace follows...", throwable, 2);
                }
                
                --tryAgain;
                
                // Marking the Connector down wakes its thread to reconnect. The call is skipped
                // when the Connector already counts as disconnected, as after a disconnect event,
                // so the message is not logged twice.
                if (m_connector.isConnected())
                {
                    m_connector.disconnected(throwable.getMessage(), null);
                }
            }
        }

        throw new TimeoutException();
    }
    
    /**
     * Reached from ExternalListener when the source reports a disconnect.
     */
    private void disconnected(String message, Integer errorNum)
    {
        m_connector.disconnected(message, errorNum);
    }

    private void reconnected()
    {
        // Nothing happens when no listener has been registered.
        if (m_internalListener != null)
        {
            m_internalListener.connectionRecovered();
        }
    }
    
    void disconnect()
    {
        // The flag is set first so a concurrent getPrincipals gives up. The Connector is closed
        // before the source is disconnected, so once close returns it starts no new attempt.
        m_isClosing = true;
        m_connector.close();
        try
        {
            m_logger.trace(64, "Disconnecting from external source of " + m_domainName);
            m_managementInstance.disconnect();
            m_logger.trace(64, "Disconnected from external source of " + m_domainName);
        }
        catch (Throwable throwable)
        {
            // Failures here are only traced and printed, never thrown, so disconnect always
            // completes.
            m_logger.trace(64, "SPI disconnect failure, trace follows..." + throwable);
            throwable.printStackTrace();
        }
    }
    
    boolean isConnected()
    {
        // Reports the Connector's flag, not a live check of the source.
        return m_connector.isConnected();
    }

    boolean registerListener(IAuthListener internalListener)
    {
        // The same listener is kept for reconnect notices and wrapped for the source's own events;
        // the result is what setNotificationListener returns.
        m_internalListener = internalListener;

        m_logger.trace(64, "Setting listener to external source of " + m_domainName);
        boolean result = m_managementInstance.setNotificationListener(new ExternalListener(m_internalListener));
        m_logger.trace(64, "Listener set - " + result);
        
        return result;
    }

    /********************************************************************************************************
     * 
     *  Inner class(es)
     *
     ********************************************************************************************************/


    private final class Connector extends Thread
    {
        /**
         * True while the connection is taken to be up; set by the initial connect and by run,
         * cleared by disconnected.
         */
        boolean m_connected;
        boolean m_closed;
        String m_domainName;
        ILogger m_logger;
    
        Connector(boolean alreadyConnected, String domainName, ILogger logger)
        {
            super("AuthSource.Connector for domain " + domainName);
            m_connected = alreadyConnected;
            m_domainName = domainName;
            m_closed = false;
            m_logger = logger;
        }
        
        /**
         * Called by run with the monitor held. It blocks in wait while connected, which releases
         * the monitor to disconnected, close and waitUntilConnected. It returns true once closed
         * and false once disconnected, which tells run to try again.
         */
        private synchronized boolean finished()
        {
            if (m_closed)
            {
                return true;
            }
            
            while(m_connected)
            {
                if (m_closed)
                {
                    return true;
                }
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    // ignore 
                }
            }

            return false;
        }
        
        /**
         * notifyAll wakes run, whether it is in finished or in its retry wait, and any
         * waitUntilConnected caller, so each sees m_closed.
         */
        synchronized void close()
        {
            m_closed = true;
            notifyAll();
        }
        
        synchronized void disconnected(String message, Integer errorNum)
        {
            // A null or empty message prints a period, otherwise ": message"; an error number,
            // when given, follows, e.g. ": timeout Error number: 5".
            String printMessage = (message == null || message.length() == 0)? "." : ": " + message;
            if (errorNum != null)
            {
                printMessage += (" Error number: " + errorNum.toString());
            }
            
            m_logger.logMessage("Disconnected from authentication source of domain \"" 
                    + m_domainName + "\"" + printMessage, 3);

            // Clearing the flag and notifying ends the wait in finished, so run starts
            // reconnecting.
            m_connected = false;
            notifyAll();
        }

        boolean isConnected()
        {
            return m_connected;
        }

        /**
         * Returns false at once when closed and true at once when connected.
         */
        synchronized boolean waitUntilConnected(long timeout)
        {
            if (m_closed)
            {
                return false;
            }
            if (m_connected)
            {
                return true;
            }
            try
            {
                long startTime = System.currentTimeMillis();
                if ( timeout <= 0 )
                {
                    while( !m_connected && !m_closed )
                    {
                        wait();
                    }
                }
                else
                {
                    long waitTime = timeout;
                    while( !m_connected && !m_closed && (waitTime > 0) )
                    {
                        wait( waitTime );
                        // The remaining time is recomputed after each wakeup: with a timeout of
                        // 5000, a notify 1200 ms in that leaves it disconnected gives 3800 more.
                        waitTime = timeout - ( System.currentTimeMillis() - startTime );
                    }
                }
                // The result is the flag at the end, so a close or an expired wait gives false.
                return m_connected;
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early and reports the current state.
                return m_connected;
            }
        }
        
        /**
         * Each pass holds the monitor for the whole attempt, so waitUntilConnected and
         * disconnected callers block until it ends.
         */
        public void run()
        {
            for(;;)
            {
                synchronized(this)
                {
                    if (finished())
                    {
                        // closed
                        return;
                    }
                    try
                    {
                        m_logger.trace(64, "Connecting to external source of " + m_domainName);
                        m_managementInstance.connect(m_connectionParameters);
                        m_logger.trace(64, "Connected to external source of " + m_domainName);
                        m_connected = true;
                        m_logger.logMessage("Connected to the authentication source of domain \"" 
                                + m_domainName + "\"", 3);
                        // The listener is told before waiting callers are woken; the first attempt
                        // in connect tells no listener.
                        reconnected();
                        notifyAll();
                    }
                    catch (Throwable throwable)
                    {
                        // After a failure the wait releases the monitor for TRY_AGAIN_INTERVAL or
                        // until notified, and the loop then checks finished again.
                        m_logger.trace(64, "SPI connect failure, trace follows... ", throwable);
                        try
                        {
                            // wait before the next attempt
                            wait(TRY_AGAIN_INTERVAL);
                        }
                        catch (InterruptedException e)
                        {
                            // ignore
                        }
                    }
                }      
            }
        }
    }
    
    /**
     * Adapts the source's events to IAuthListener: additions and modifications both become
     * updates, deletions become name arrays with a flag that tells users from groups, and a
     * disconnect event marks the Connector down; any other event type is only traced.
     */
    private final class ExternalListener implements INotificationListener
    {
        private IAuthListener m_internalListener;
        
        ExternalListener(IAuthListener internalListener)
        {
            m_internalListener = internalListener;
        }
            
        public void onNotification(IEvent event)
        {
            // A null event is logged and dropped.
            if (event == null) 
            {
                m_logger.logMessage("INotificationListener got null event", 2);
                return;
            }
            
            m_logger.trace(64, "Got " + m_domainName + " event: " + event.getClass().getName());
                
            if (event instanceof IEventUsersAdded)
            {
                m_internalListener.updateUsers(((IEventUsersAdded)event).getUsersAdded());
            }
            else if (event instanceof IEventUsersModified)
            {
                m_internalListener.updateUsers(((IEventUsersModified)event).getUsersModified());
            }
            else if (event instanceof IEventUsersDeleted)
            {
                IPasswordUser[] deletedUsers = ((IEventUsersDeleted)event).getUsersDeleted();
                String[] userNames = new String[deletedUsers.length];
                for( int i = 0; i < deletedUsers.length; ++i )
                {
                    userNames[i] = deletedUsers[i].getName();
                }
                m_internalListener.deletePrincipals(userNames, /*user*/true);
            }
            else if (event instanceof IEventGroupsAdded)
            {
                m_internalListener.updateGroups(((IEventGroupsAdded)event).getGroupsAdded());
            }
            else if (event instanceof IEventGroupsModified)
            {
                m_internalListener.updateGroups(((IEventGroupsModified)event).getGroupsModified());
            }
            else if (event instanceof IEventGroupsDeleted)
            {
                IGroup[] deletedGroups = ((IEventGroupsDeleted)event).getGroupsDeleted();
                String[] groupNames = new String[deletedGroups.length];
                for( int i = 0; i < deletedGroups.length; ++i )
                {
                    groupNames[i] = deletedGroups[i].getName();
                }
                m_internalListener.deletePrincipals(groupNames, /*group*/false);
            }
            else if (event instanceof IEventDisconnected)
            {
                IEventDisconnected discEvent = (IEventDisconnected)event;
                // The error code is boxed so disconnected appends it to the log message. This
                // clears m_connected and starts reconnection.
                disconnected(discEvent.getErrorMessage(), new Integer(discEvent.getErrorCode()));
            }
        }    
    }
}
