package com.galletro.blackbird.sys;

import java.io.PrintStream;

/**
 * Abstract Class implementing the logging functionality
 * And can be attached to any application so that the application can log 
 * whatever they feel like using the functionality of this logging mechanism
 * To use, the subclasses have to provide implementation for the out(..) method. 
 * This determines where the logged messages end up. The writer may write it
 * to a file or may display it on the screen. The mechanism for display is upto
 * the writer of the subclass
 * The log records may be pruned based on the policy specified in the configuration
 * items or by calling methods explicitly on this class
 * The history of the log may also be collected and sent out any time
 */
public abstract class SysLogger
{
    /**
     * Represents the element in our Linked list
     */
    private final class Element extends SysListElement
    {
        final String msg;
        final long ts;

        /**
         * The constructor for the element which is the node in the linked list
         * @param s msg which needs to be stored
         * @param ts is the timestamp at which the msg is logged
         */
        Element(String s, long ts)
        {
            super(null);
            this.msg = s;
            this.ts = ts;
        }
    }

    /**
     * indicates whether we have been initialized or not
     */
    boolean init;

    /**
     * This is the current prune policy of the kept history
     */
    private int prunePolicy = PRUNE_POLICY_DEFAULT;

    /**
     * The value of the setting for the specified pruning policy
     */
    private int pruneData;

    /**
     * PRUNE_POLICY_OFF means no history is kept; messages are still passed to out(..).
     */
    public static final int PRUNE_POLICY_OFF = 0;

    /**
     * PRUNE_POLICY_AGE is for using a sliding age window of x minutes.
     */
    public static final int PRUNE_POLICY_AGE = 1;

    /**
     * PRUNE_POLICY_SIZE is for using a size window of x kilobytes.
     */
    public static final int PRUNE_POLICY_SIZE = 2;

    /**
     * The default prune policy for this logger
     */
    public static final int PRUNE_POLICY_DEFAULT = PRUNE_POLICY_OFF;
    
    /**
     * The linked list in which we store the log messages
     */
    private SysListHead log;

    /**
     * The size of the logs that we have in memory
     */
    private long size;

    /**
     * The constructor is protected because only the subclasses can be access me
     * Initialize the prune policy - we set this before so that it is available for
     * the subclasses in their constructor
     */
    protected SysLogger()
    {
        // prunePolicy still holds its field initializer here, so with PRUNE_POLICY_DEFAULT set to
        // PRUNE_POLICY_OFF this switch leaves pruneData at 0 until init() or setPrunePolicy()
        // changes it.
        switch(prunePolicy)
        {
            case PRUNE_POLICY_AGE:
                pruneData = 15; //this is the default time interval expressed in minutes to prune
                break;
            case PRUNE_POLICY_SIZE:
                pruneData = 1024; //this is the default size of logs expressed in kilobytes to prune
                break;
            case PRUNE_POLICY_OFF:
            default:
        }
    }
    
    /**
     * helper method that checks for what is the prune policy to be applied 
     * based on what is read in the configuration file
     * @param s is the string that needs to be compared
     * @return the corresponding int that represents the policy
     */
    private int getPrunePolicyFromString(String s)
    {
        // Any string other than off, age or size, ignoring case, falls back to PRUNE_POLICY_OFF
        // rather than failing.
        int policy = PRUNE_POLICY_OFF;
        if( s.compareToIgnoreCase("off") == 0)
        {
            policy = PRUNE_POLICY_OFF;
        } else if( s.compareToIgnoreCase("age") == 0 )
        {
            policy = PRUNE_POLICY_AGE;
        } else if( s.compareToIgnoreCase("size") == 0)
        {
            policy = PRUNE_POLICY_SIZE;
        }
        return policy;
    }

    /**
     * initialize it once if it is not initialized
     */
    private void init()
    {
        //initialize the values for this object
        if( !init )
        {
            // Creating a fresh list and zeroing size together is what lets flushHistory() discard
            // the history; size must always equal the sum of the stored message sizes.
            log = SysListHead.create( null );
            size = 0;
            //Now get the prune policy from the config
            String policy = SysConfig.getConfigValue(SysConfig.getProperties(),
                                              "bb.logger.prunePolicy" );
            // A missing config value keeps whatever policy is already set, including one chosen
            // through setPrunePolicy() before the first log call.
            prunePolicy = ( policy != null ) ? getPrunePolicyFromString( policy )
                                            : prunePolicy; 
             
            switch(prunePolicy)
            {
                case PRUNE_POLICY_AGE:
                    // The current pruneData is passed as the fallback, so a missing
                    // bb.logger.pruneAge key keeps the value set earlier, or 15 minutes if none.
                    pruneData = (int)SysConfig.getConfigValue(SysConfig.getProperties(),
                                                       "bb.logger.pruneAge",
                                                       pruneData > 0 ? pruneData : 15);
                    break;

                case PRUNE_POLICY_SIZE:
                    pruneData = (int)SysConfig.getConfigValue(SysConfig.getProperties(),
                                                              "bb.logger.pruneSize",
                                                              pruneData > 0 ? pruneData : 1024);
                    break;

                case PRUNE_POLICY_OFF:
                default:
            }
            // Set last so that a re-read only happens once more after flushHistory() clears the
            // flag.
            init = true;
        }
    }

    /**
     * makes an element in the log and indicates the size of the logging
     * @param e is the element that needs to be added to the log
     */
    private void addElementToLog( Element e )
    {
        log.append( e );
        //add the appropriate size to the log also
        //the size is twice the length as it is in unicode format
        size += ( e.msg.length() * 2 );
    }

    /**
     * removes an element from the log and updates the size of the logging
     * @param e is the element which needs to be removed
     */
    private void removeElementFromLog( Element e )
    {
        e.remove();
        // Must subtract the same amount that addElementToLog added, or size drifts and size
        // pruning misjudges the window.
        size -= e.msg.length() * 2;
    }

    /**
     * sets the prune policy for this logger so that the logs are pruned
     * according to this policy
     * @param policy is the policy - PRUNE_POLICY_OFF, PRUNE_POLICY_AGE or PRUNE_POLICY_SIZE
     * @param data indicates what data is associated with the specified policy.
     */
    public final void setPrunePolicy(final int policy, final Object data)
    {
        switch(policy)
        {
            case PRUNE_POLICY_AGE:
            case PRUNE_POLICY_SIZE:
                // A null data keeps the current pruneData; with the default policy that may still
                // be 0, which for AGE prunes every older entry at once.
                if( data != null && !( data instanceof Integer ) )
                {
                    throw new IllegalArgumentException("Data for PRUNE_POLICY_AGE "+
                                                       "or PRUNE_POLICY_SIZE needs "+
                                                       "to be an Integer");
                }
                // The policy is set before the value is checked, so a non-positive Integer throws
                // after the policy has already changed.
                prunePolicy = policy;
                if( data != null )
                {
                    int num = ((Integer)data).intValue();
                    if( num > 0 )
                    {
                        pruneData = num;
                    } else
                    {
                        throw new IllegalArgumentException( "Data for PRUNE_POLICY_AGE "+
                                                            "or PRUNE_POLICY_SIZE needs "+
                                                            "to be a positive value" );
                    }
                }
                break;

            case PRUNE_POLICY_OFF:
                prunePolicy = policy;
                pruneData = 0;
                break;

            default:
                throw new IllegalArgumentException( "Invalid policy specified" );
        }
    }

    /**
     * helper method which allows subclasses to do whatever they want to do with the msg
     * like write it into a file, print it on standard output, use it in the GUI etc etc..
     * @param s is the msg that the client wants to log
     */
    public abstract void out( String s );
    
    /**
     * the heart of the Logger class. Allows clients to send in the msg that
     * they want logged and takes appropriate action depending on what the pruning
     * policy is 
     * @param s is the msg to be logged
     */
    public final void log( String s )
    {
        synchronized( this )
        {
            //initialize if necessary
            init();
            
            // One timestamp is used both for the new entry and for the age cutoff, so the entry
            // just added is never older than the window.
            long now = System.currentTimeMillis();
            // With PRUNE_POLICY_OFF nothing is stored, but the message still reaches out().
            if( prunePolicy != PRUNE_POLICY_OFF )
            {
                addElementToLog( new Element( s, now) );
                //see if need to prune the records
                if( prunePolicy == PRUNE_POLICY_AGE )
                {
                    //remove all the old stuff
                    for(Element e = (Element)log.getNext();
                        e != null && ((now - e.ts) >  pruneData * 60L * 1000L);
                        e = (Element)log.getNext())
                    {
                        removeElementFromLog( e );
                    }
                } else if( prunePolicy == PRUNE_POLICY_SIZE ) 
                {
                    // This can remove the entry just added if it alone exceeds the limit, e.g.
                    // pruneData 1 allows 1024 bytes, which is 512 chars.
                    for(Element e = (Element)log.getNext();
                        e != null && size > (pruneData * 1024);
                        e = (Element)log.getNext())
                    {
                        removeElementFromLog( e );
                    }
                }
            }
            //out the msg to the appropriate place
            out( s );
        } 
    }

    /** 
     * Gives the history size to the client. This may be used for the client
     * to know how many elements it needs to allocate space for 
     * @return the history size
     */
    public final int getHistorySize()
    {
        synchronized(this)
        {
            //initialize if necessary
            init();
            
            return log.getListSize();
        } 
    }

    /**
     * dumps the history of the Logger into a string array and returns it back
     * to the client so the client can do whatever he wants to do with the 
     * logs (currently being kept in memory)
     * @return the string array with the logs
     */
    public final String[] getHistory()
    {
        synchronized (this)
        {
            //initialize if necessary
            init();
            
            // The list is not changed while the lock is held, so the array size matches the number
            // of elements walked.
            String arr[] = new String[ log.getListSize() ];
            int i = 0;
            for(Element e = (Element)log.getNext();
                e != null; e = (Element)e.getNext(), ++i )
            {
                arr[i] = e.msg;
            }
            return arr;
        }
    }

    /**
     * dumps the history of the Logger into the printstream object, that the client
     * passes. if this logger's out method goes to standard output, then 
     * this method is completely redundant.
     * @param ps is the PrintStream Object to which the client wants the logs to be dumped.
     *           if the printstream is null, then we use the out( ... ) method of this class
     */
    public final void dumpHistory( PrintStream ps )
    {
        synchronized(this)
        {
            //initialize if necessary
            init();
        
            for(Element e = (Element)log.getNext();
                e != null;
                e = (Element)e.getNext() )
            {
                // A null stream sends each entry back through out(); note that this path does not
                // add the entries to the history again.
                if( ps == null )
                {
                    out( e.msg );
                } else
                {
                    ps.print( e.msg );
                }
            }
        }
    }

    /**
     * This methods flushes the logging contents stored in memory
     */
    public final void flushHistory()
    {
        synchronized( this )
        {
            // Clearing the flag makes init() rebuild the list and re-read the prune configuration.
            init = false;
            //re-initializing discards the history and re-reads the configuration
            init();
        }
    }
}
