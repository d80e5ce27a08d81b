package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerState;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.IMessageLogger;
import com.bradetec.mf.framework.INotificationPublisher;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.interceptor.actional.soniclog.SonicLogInterceptor;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.sdf.IShutdown;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class ContainerImpl implements IConnectionListener, IShutdown
{
    MBeanServer m_mbeanServer;
    private IConsumer m_connectorHandback;
    private static IContainer m_containerDelegate;
    private HashSet m_sharedClasses;
    private IConfigCache m_configCache;
    private IContainerIdentity m_containerIdentity;
    private JMSConnectorServer m_connector;
    private boolean m_generateCache;
    private ServiceMaintainer m_dsMonitor;
    Agent m_agent;
    AbstractMBean m_agentMBean;
    private ContainerDS m_directory;
    private boolean m_isBooted = false;
    private boolean m_isClosing = false;
    private boolean m_isOutOfMemory = false;
    private Hashtable m_mBeans = new Hashtable();

    private ArrayList m_reloadingIDs = new ArrayList();    
    private TaskScheduler m_taskScheduler = new TaskScheduler(this);
    private NotificationPublisher m_notificationPublisher = new NotificationPublisher(this);
    private NotificationListenerExpirer m_notificationListenerExpirer = new NotificationListenerExpirer();    
    private Monitor m_abortMonitor;
    
    private Timer m_timer = new Timer(true);

    private ArrayList m_listOfLoggers = new ArrayList(0);
    private boolean m_isLoggingStarted = false;

    // messages logged before the loggers are started.
    private String m_tempLogBuffer = "";
    
    // recent log messages below debug level, bounded in size.
    private ArrayList m_pendingLogMessageQueue = new ArrayList();
    
    // lock file held while the container is running.
    private LockFile m_containerRunningLockFile = null;
    
    // exit code of container.
    private ContainerExitCode m_containerExitCode = null;

    // stderr that writes directly to the file descriptor.
    private final static PrintStream s_errDirect = new PrintStream ( new FileOutputStream ( FileDescriptor.err ) );

    private static final boolean m_isLSD = Boolean.getBoolean("bradetec.mf.lsd.colocate");
    
    private void notifyBeansOfRename(IBasicElement renamingNotificationsElement)
    {
        if (m_isClosing)
        {
            return;
        }
        
        try
        {        
            // get the notifications list.
            byte[] streamBytes = (byte[]) (byte[]) ((IElement)renamingNotificationsElement).getAttributes().getAttribute("notifications");
            ByteArrayInputStream bais = new ByteArrayInputStream(streamBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
    
            // iterate through the list.
            ArrayList notificationsList = (ArrayList)ois.readObject();
            for (int i = 0; i < notificationsList.size(); i++)
            {
                // do the rename in local cache and get the names of elements that were renamed.
                IRenameNotification notification = (IRenameNotification)notificationsList.get(i);
                String[] storageNames = m_configCache.rename(notification.getName(), notification.getNewName());
                
                // break notification into pieces.
                for (int j = 0; j < storageNames.length; j++)
                {
                    // pass the rename to each component that accepts the change.
                    Object[] entries = m_mBeans.entrySet().toArray();
                    for (int k = 0; k < entries.length; k++)
                    {
                        Map.Entry entry = (Map.Entry)entries[k];
                        AbstractMBean mBean = ((MBeanHolder)entry.getValue()).mBean;                    
                        if (mBean != null)
                        {
                            try
                            {
                                if (mBean.acceptChanges(getParentName(storageNames[j]), storageNames[j]) &&  mBean.isLogicalRequest(storageNames[j]))
                                {
                                    // bail out out if in the midst of container shutdown.
                                    if (m_isClosing)
                                    { 
                                        return;
                                    }
                                    
                                    mBean.handleFSNamingNotification(notification);
                                }
                            }
                            catch (Throwable t)
                            {
                                logMessage(null, "Failed to pass configuration change to component " + (String)entry.getKey() + ", trace follows... ", t, 2);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            MFRuntimeException re = new MFRuntimeException("Cache element rename failure");
            re.initCause(e);
            throw re;
        }
    }

    boolean isHostingComponent(String id)
    {
        synchronized (m_reloadingIDs)
        {
            if (m_reloadingIDs.contains(id))
            {
                return true;
            }
        }
        
        return m_mBeans.containsKey(id);
    }

    void deleteRuntimeConfiguration(String id)
    {
        String rootDir = "/_MFRuntime/" + m_containerIdentity.getCanonicalName() + '/' + id;

        this.deleteRuntimeElement(rootDir + "/metrics");
        this.deleteRuntimeElement(rootDir + "/alerts");

        this.deleteRuntimeElementFromCacheOnly(rootDir + '/' + "externalNotificationSubscriptions");
        this.deleteRuntimeElementFromCacheOnly(rootDir + '/' + "internalNotificationSubscriptions");
    }

    /**
     * @return true if container is completely booted.
     */
    boolean isBooted()
    {
        return m_isBooted;
    }
    
    /**
     * @return true if container is shutting down. 
     */
    boolean isClosing()
    {
        return m_isClosing;
    }

    IContainerIdentity getContainerIdentity()
    {
        return m_containerIdentity;
    }
    
    ITaskScheduler getTaskScheduler()
    {
        return m_taskScheduler;
    }
    
    INotificationPublisher getNotificationPublisher()
    {
        return m_notificationPublisher;
    }
    
    void traceMessage(String message)
    {
        if ((m_agent.m_traceMask & 0x200) > 0 && (m_agent.m_traceMask & 1) > 0)
        {
            logMessage(null, message, 7);
        }
    }
    
    void logMessage(String id, String message, int severityLevel)
    {
        // first, check if this message is be logged to external application log 
        // rather than container log.
        if (m_isBooted && m_agent.getActionalLogInterceptor() && !m_isClosing)
        {
            // true means message is routed externally.
            if (SonicLogInterceptor.beforeLogMessage(id, message, severityLevel))
            {
                return;
            }
        }

        // this log string will be used by most log devices.
        String timestampedMessage = ContainerUtil.createLogMessage(
            m_isLSD ? m_containerIdentity.getContainerName() : null, id, message, severityLevel);
        
        // if logging to the console, need to send an EOL after
        // the command line prompt.
        if (m_isBooted && m_agent.getLogToConsole() && m_agent.getCommandLine() && !m_isClosing)
        {
            m_agent.crAfterPrompt();
        }

        if (m_isLoggingStarted)
        {
            // log to each device. 
            for( int i = 0; i < m_listOfLoggers.size(); i++ )
            {
                IMessageLogger logger = (IMessageLogger)m_listOfLoggers.get(i);
                logger.logMessage(timestampedMessage);
            } 
        }
        else
        {
            m_tempLogBuffer += ( m_tempLogBuffer.length() == 0 ? "" :  IContainer.NEWLINE )+ timestampedMessage;

            // if container is shutting down and message is logged while there are no loggers
            // in place to handle it, send the message out via standard out as well.
            if (m_isClosing)
            {
                System.out.println(m_tempLogBuffer);
            }
        }
        
        // now check if the command line prompt needs to be redone. 
        if (m_agent != null && m_isBooted && m_agent.getLogToConsole() && m_agent.getCommandLine() && !m_isClosing)
        {
            // don't bother to redo the prompt if the message being logged is the last one
            // that the container issues on shutdown. 
            if (!message.equals("Shutdown initiated"))
            {
                m_agent.redoCLIPrompt();
            }
        }
        
        // remember log messages below debug level, keeping only the most recent ones.
        if (severityLevel < 7)
        {
            synchronized (m_pendingLogMessageQueue)
            {
                m_pendingLogMessageQueue.add(timestampedMessage);
                if (m_pendingLogMessageQueue.size() > 500)
                {
                    m_pendingLogMessageQueue.remove(0);
                }
            }
            
            exhaustPendingLogMessageQueue();
        }
        
        // notification will also be sent out, bypass only logs with debug level. 
        // note that only broadcast it if agent's mbean has a managed component.
        if (severityLevel < 7)
        {
            if (m_agentMBean != null)
            {
                Object obj = m_agentMBean.getManagedComponent();
                if (obj != null)
                {
                    ((Agent)obj).sendLogMessageNotification(id, message, severityLevel);
                }
            }
        }
    }

    void logMessage(String id, String message, Throwable exception, int severityLevel)
    {
        if( isOutOfMemoryError (exception) )
        {
            // in out of memory situation, the system will be loaded and fast death is needed...
            if( m_isOutOfMemory )
            {
                // shutdown is already in progress...just return...
                return;
            }                
            
            m_isOutOfMemory = true;
        } // end if

        try
        {
            String formattedTraceMessage = ContainerUtil.appendThrowableToMessage(message, exception); 
            logMessage( id, formattedTraceMessage, severityLevel );
        } // end try        
        catch( OutOfMemoryError oome )
        {
            try
            {
                System.err.print( "An OutOfMemoryError occurred while attempting to log the following exception: " );
                System.err.println( exception.toString() );
                exception.printStackTrace();
                System.err.println( "Logging failed due to: " + oome.toString() );
            } // end try
            catch( Throwable t )
            {
                try
                {
                    // try logging error directly to the stderr file descriptor
                    s_errDirect.print( "Sonic logging failed for the following exception: " );        
                    s_errDirect.println( exception.toString() );
                    exception.printStackTrace( s_errDirect );
                    s_errDirect.println( "Logging failed due to:" );
                    s_errDirect.print( "1. " );
                    s_errDirect.println( oome.toString() );
                    s_errDirect.print( "2. " );
                    s_errDirect.println( t.toString() );
                } // end try
                catch( Throwable t2 )
                {               
                    // eat it, to preserve a true error condition.
                } // end catch
            } // end catch

            // now, no need to log any other exceptions (else there might be an infinite recursion)
            // or construct strings for logging...
            // if this does happen, just proceed with auto shutdown...
            m_isOutOfMemory = true;
        } // end catch                
        
        if( m_isOutOfMemory )
        {
            // bounce the container immediately!
            if( m_agent != null )
            {
                m_agent.shutdown( 12 );
            } // end if
            else
            {
                shutdown( 12 );
            } // end else            
        } // end if
    } // end logMessage( String, String, Throwable, int )
    
    private boolean isOutOfMemoryError(Throwable exception) {
        if( exception instanceof OutOfMemoryError )
        {
            return true;
        } // end if
        
        Throwable cause = exception.getCause();
        if( cause != null && isOutOfMemoryError( cause ) )
        {
            return true;
        } // end if                
        
        return false;
    } // end isOutOfMemoryError( Throwable )
    
    void logMessage(String id, Throwable exception, int severityLevel)
    {
       logMessage( id, "Trace follows...", exception, severityLevel );
    }

    IContainerState getContainerState()
    {
        String domainName = m_containerIdentity.getDomainName();
        String containerName = m_containerIdentity.getContainerName();

        // add container state first.
        CanonicalName canonicalName = new CanonicalName(domainName, containerName, "");
        ContainerState containerState = new ContainerState(canonicalName, m_containerIdentity.getConfigIdentity());

        // indicate this container is not in running state if the shutdown process has started.
        if (m_isClosing)
        {
            containerState.setState((short) 1);
        }
        
        // iterate through all the components.
        Object[] entries = m_mBeans.entrySet().toArray();
        for (int i = 0; i < entries.length; i++)
        {
            Map.Entry entry = (Map.Entry)entries[i];
        
            // build canonical name. 
            canonicalName = new CanonicalName(domainName, containerName, (String)entry.getKey());
            
            // get component state.
            AbstractMBean mBean = ((MBeanHolder)entry.getValue()).mBean;
            IComponentState componentState = mBean.getComponentState();

            // override with container's state if shutdown initiated.
            if (m_isClosing)
            {
                ((ComponentState)componentState).setState((short) 1);
            }
            
            containerState.addComponentState (componentState);
        }
        
        return containerState;
    }
    
    /**
     * Get the connector server.
     * @return connector server.
     */
    IConnectorServer getConnectorServer()
    {
        return m_connector.getConnectorServer();
    }
    
    /**
     * Host an invocation to shutdown the agent from inside the agent.
     */
    void shutdown(int exitCode)
    {
        shutdown(exitCode, false);
    }

    /**
     * Host an invocation to shutdown the agent from inside the agent.
     */
    void shutdown(int exitCode, boolean cleanRestart)
    {
        // make sure no more client connection is possible
        if( m_connector != null )
        {
            // prevent further clients from connecting.
            m_connector.closePending();
        } // end if
        
        // if shutdown is already in progress, don't need to proceed.... 
        // just return...
        if (m_isClosing)
        {
            return;
        }

        // log why container is shutting down.
        if (!m_generateCache)
        {
            StringBuffer sb = new StringBuffer();
        
            if (exitCode == 14)
            {
                sb.append ("Restart initiated");
            }
            else
            {
                sb.append ("Shutdown initiated");
            }
        
            if (exitCode != 0)
            {
                sb.append(" (exit code=").append(exitCode).append(')');
                logMessage(null, sb.toString(), 2);
            }
            else
            {
                logMessage(null, sb.toString(), 3);
            }
        }
        
        // set flag to signal that shutdown is starting.
        m_isClosing = true;
        
        // wake the notification listener expirer thread so it sees the shutdown.
        Object lockObj = m_notificationListenerExpirer.getLockObj();
        synchronized(lockObj)
        {
            lockObj.notifyAll();
        }
        
        // notify container delegate so that it knows to bail out.
        synchronized(m_containerDelegate)
        {
            m_containerDelegate.notifyAll();
        }
        
        try
        {
            try
            {
                // send shutdown notification
                if (m_agent != null)
                {
                    m_agent.sendShutdownNotification(exitCode);
                }

                // sleep to allow time for notification to be sent
                try
                {
                    Thread.sleep(2000L);
                }
                catch (Exception e)
                {
                }

                // push externally any queued messages if necessary.
                if (!m_isLoggingStarted && m_tempLogBuffer.length() > 0)
                {
                    ((PrintStream) Agent.m_stdout).println( m_tempLogBuffer );
                    ((PrintStream) Agent.m_stdout).flush();
                    m_tempLogBuffer = "";
                }

                if (m_dsMonitor != null)
                {
                    // no more directory lookup for agent.
                    m_dsMonitor.close();
                }

                // tell each components to shutdown themselves as well as DS.
                Object[] entries = null;
                entries = m_mBeans.entrySet().toArray();
                for (int i = 0; i < entries.length; i++)
                {
                    Map.Entry entry = (Map.Entry)entries[i];
                    AbstractMBean mBean = ((MBeanHolder)entry.getValue()).mBean;
                    
                    // shutdown infrastructure components later.
                    if (ContainerUtil.isFrameworkComponent(mBean.getManagedComponent().getClass()))
                    {
                        continue;
                    }

                    String id = (String)entry.getKey();
                    try
                    {
                        unloadComponent(id);
                    }
                    catch(Throwable e)
                    {
                        logMessage(null, "Failed to unload ID=" + id + ", trace follows...", e, 2);
                    }
                }
                
                entries = m_mBeans.keySet().toArray();
                for (int i = 0; i < entries.length; i++)
                {
                    try
                    {
                        if (entries[i].equals("AGENT"))
                        {
                            continue;
                        }
                        
                        unloadComponent((String)entries[i]);
                    }
                    catch(Throwable e)
                    {
                        logMessage(null, "Failed to unload ID=" + (String)entries[i] + ", trace follows...", e, 2);
                    }
                }
                
                // all components are now unloaded. notify container delegate again to let it know it's okay to bail immediately.
                synchronized(m_containerDelegate)
                {
                    m_containerDelegate.notifyAll();
                }
            
                // take down connection to container after all components are unloaded.
                if (m_connectorHandback != null)
                {
                    // close handback connection
                    m_connectorHandback.close();
                    m_connectorHandback = null;
                }            
            
                // close the connector if applicable.
                if (m_connector != null)
                {
                    try
                    {
                        // sleep a couple of seconds to allow time for shutdown notification message to go through.
                        try
                        {
                            Thread.sleep(2000L);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        
                        m_connector.close();
                    }
                    catch (Throwable e)
                    {
                        Throwable t = e;
                        if (e instanceof MFRuntimeException)
                        {
                            t = e.getCause();
                        }
                        
                        logMessage(null, "Failed to clean up JMS subscriptions/connections, trace follows...", t, 2);
                    }
                }

                // persist local cache.
                if (m_configCache != null)
                {
                    if (exitCode != 7)
                    {
                        try
                        {
                            m_configCache.close();
                        }
                        catch(PersistentCacheException e)
                        {
                            logMessage (null, "Unable to persist local configuration cache, trace follows...", e, 1);
                        }
                    }
                }

                // unload the agent itself last.
                if (m_isLoggingStarted)
                {
                    try
                    {
                        unloadComponent ("AGENT");
                    }
                    catch (Exception e)
                    {
                    }
                }
                
                if (IContainer.SIGNAL_MODE)
                {
                    // signal the exit code on standard out.
                    System.out.print( ("\u0007" + exitCode + '\u0007') );
                    System.out.flush();
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            if( IContainer.SIGNAL_MODE )
            {
                // give the script wrapper time to stop the VM properly...
                try
                {
                    Thread.sleep( 2000L );
                }
                catch( InterruptedException ie )
                {
                }
            }

            // log that container is going down or restarting.
            if (!m_generateCache)
            {
                if (exitCode == 14)
                {
                    logMessage(null, "Restarting...", 3);
                }
                else
                {
                    logMessage(null, "Exiting...", 3);
                }
            }
            
            // kill the HTML adaptor if present and listening.
            if (System.getProperty ("htmlAdaptor", "false").equals ("true"))
            {
                try
                {
                    int port = Integer.parseInt( System.getProperty( "htmlAdaptor.port", "8082" ) );
                    this.m_mbeanServer.invoke(
                            new ObjectName ("Adaptor:name=html,port=" + port),
                            "stop",
                            IEmptyArray.EMPTY_OBJECT_ARRAY,
                            IEmptyArray.EMPTY_STRING_ARRAY);
                }
                catch(Throwable t)
                {
                    logMessage(null, t, 1);
                }
            }
            
            m_notificationPublisher.close();
            m_taskScheduler.close();

            if( m_abortMonitor != null )
            {
                m_abortMonitor.close();
            } // end if

            if( m_isLSD )
            {
                // wait while non-daemon threads are still running
                ThreadGroup tg = Thread.currentThread().getThreadGroup();
                while( tg.getParent() != null )
                {
                    tg = tg.getParent();
                }
                                
                Thread[] arrayOfThread = new Thread[1000];
                int numberOfThreads = tg.enumerate(arrayOfThread, true);
                for( int i=0; i<numberOfThreads; i++ )
                {
                    if( (!arrayOfThread[i].isDaemon()) && ( !arrayOfThread[i].getName().equals("DestroyJavaVM") ) ) 
                    {
                        try
                        {
                            // wait 1 sec
                            Thread.sleep(1000);
                        }
                        catch (Exception ex)
                        {
                           // Do nothing here
                        }
                    }
                }                
            } // end if            

            if( cleanRestart )
            {
                try
                {
                    // Just open an output stream and close it to create the file.
                    new FileOutputStream( "clean_restart_file", true ).close();
                } // end try
                catch( Exception ex )
                {
                    logMessage(
                        null,
                        "Could not wrire clean restart file",
                        ex,
                        2 );
                } // end catch
            } // end if

            // clean up start_timestamp file
            new File( "start_timestamp" ).delete();

            // free container from running
            if( !m_isLSD )
            {
                m_containerRunningLockFile.unlock();                
            } // end if
            
            // notify other threads (including JVM shutdown thread) that it is time to shutdown.
            synchronized( m_containerExitCode )
            {
               // set exit code
               m_containerExitCode.setExitCode( new Integer( exitCode ) );               
               m_containerExitCode.exit(true);          
               
               m_containerExitCode.notifyAll();
            } // end synchronized
        } // end finally
    } // end shutdown( int, boolean )
   
    //=========================================================================================
    /**
     * Add global component support through the connector.
     */
    void addGlobalComponentSupport( String globalID, String instanceID, IGlobalComponentListener globalComponentListener )
        throws Exception
    {
        if (m_isClosing)
        {
            return;
        }
        
        m_connector.addGlobalComponentSupport (globalID, instanceID, globalComponentListener);
    } // end addGlobalComponentSupport( String, String, IGlobalComponentListener )
    
    //=========================================================================================

    /**
     * Remove global component support through the connector.
     */
    void removeGlobalComponentSupport( String globalID, String instanceID )
    {
        this.m_connector.removeGlobalComponentSupport( globalID, instanceID );
    } // end removeGlobalComponentSupport( String, String )
    
    //=========================================================================================
    void setLocalDS(IFrameworkComponent ds)
    {
        this.m_directory.setLocalDS((DSComponent)ds);        
    } // end setLocalDS( IFrameworkComponent )
    
    //=========================================================================================
    void addSharedClassname( String classname )
    {
        synchronized (m_sharedClasses)
        {
            m_sharedClasses.add (classname);
        }
    } // end addSharedClassname( String )
    
    //=========================================================================================
    Timer getTimer()
    {
        return m_timer;
    }
}
