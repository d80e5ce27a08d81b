/*
 * Connects a container to the management JMS bus, serving inbound management requests and passing
 * other traffic to the client connector it extends. onMessage sends messages with content type 1
 * to the first registered RequestHandlerDelegate whose comms type matches, running it as a task on
 * the container's TaskScheduler. The delegate unmarshals target, operation, signature and
 * arguments, calls the container's handler, and publishes the result or thrown cause to the reply
 * subject. Global component support adds subscriptions for pseudo-container subjects and records
 * primary/backup roles. onException either only logs a connection failure or shuts the container
 * down.
 */
package com.bradetec.mf.framework.container;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.LoaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.RuntimeOperationsException;

import progress.message.client.ENetworkFailure;
import progress.message.client.EUserAlreadyConnected;

/**
 * One instance serves a container. It is both the JMS listener for management subjects and the
 * exception listener of its own connector. Its request handler list, global subscription map and
 * close-pending flag are shared between the JMS delivery thread and scheduler tasks.
 */
public class JMSConnectorServer extends ConnectorClient implements MessageListener, IExceptionListener
{
    
    /**
     * Takes its identity from the container, registers itself for connection exceptions and the
     * container for connection events, and caches the container's scheduler, which onMessage uses
     * to run request tasks.
     */
    JMSConnectorServer(ContainerImpl container)
    {
        super(container.getContainerIdentity());
        m_container = container;
		m_taskScheduler = (TaskScheduler) m_container.getTaskScheduler();
        m_gotCallFromContainerWithMgmtNode = false;
		super.setExceptionListener(this);
		super.setConnectionListener(m_container);
		m_inContainer = true;
    }

   /**
    * When backup-on-failure is enabled, this only logs and always returns without shutting
    * anything down. Otherwise, unless the container is already closing, a duplicate-login failure
    * shuts down with code 13 and any other failure with code 9.
    */
   public void onException(Exception exception)
   {
      if (TRACE) System.out.println("JMSConnectorServer.onException: MF FT enabled = " + m_tryBackupOnFailure + ", isConnected = " + isConnected() + ", exception msg = " + exception.getMessage());
	  
      if (m_tryBackupOnFailure)
      {
         // While the connection still reports connected, the failure is treated as recovered. A
         // message is logged only for a JMSException whose linked exception is an IOException.
         if (isConnected())
         {
            if (
                   (exception instanceof JMSException) || (exception instanceof ENetworkFailure)
               )
            {
               Exception linkedException = ((JMSException) exception).getLinkedException();
               if (!m_container.isClosing())
               {
                  if ((linkedException != null) && (linkedException instanceof IOException))
                  {
                     if ((m_traceMask & 0x40) > 0)
                        logMessage("Temporary management connection failure, connection reestablished, trace follows...", exception, 3);
                     else
                        logMessage("Temporary management connection failure, connection reestablished", 3);
                  }
               }
            }
            return;
         }
         else
         {
            if (!m_container.isClosing())
            {
               // The ConnectorClient state value picks the log text and level. For example, state
               // 3 logs "Permanent..." at level 1 without a trace, while 2 and 6 through 9 log
               // "reconnected". Setting trace bit 0x40 switches each branch to the variant that
               // carries the exception.
               switch (m_stateManager.getState("ConnectorClient"))
               {
				   
				 case 1:
				 case 5:
					 if ((m_traceMask & 0x40) > 0)
						 logMessage("Management connection failure - reconnect attempt in progress, trace follows...", exception, 7);
					 else
				         logMessage("Management connection failure - reconnect attempt in progress", 3);
					 break;
				   
                  case 2: 
                  case 6: 
                  case 7:
                  case 8:
                  case 9: 
					 if ((m_traceMask & 0x40) > 0)
					    logMessage("Temporary management connection failure - reconnected, trace follows...", exception, 7);
                     else
                        logMessage("Temporary management connection failure - reconnected", 3);                     
					 break;

			      case 3: 
				     if ((m_traceMask & 0x40) > 0)
						logMessage("Permanent management connection failure, trace follows...", exception, 7);
                     else
                        logMessage("Permanent management connection failure", 1);
					 break;
				   
				 default:
					 if ((m_traceMask & 0x40) > 0)
						 logMessage("Management connection failure - reconnect attempt will be made, trace follows...", exception, 7);
					 else
						 logMessage("Management connection failure - reconnect attempt will be made", 3);
					 break;					   
			   }
            }
            return;
         }
      }
                                   
      // Reached only when backup-on-failure is disabled; every failure on this path ends the
      // container.
      if (!m_container.isClosing())
      {
		  // A linked EUserAlreadyConnected means the container's identity is already logged in on
		  // the bus, so the container stops itself.
		  if (
			  (exception instanceof JMSException) &&
			  (((JMSException) exception).getLinkedException() instanceof EUserAlreadyConnected)
			 )
		  {
			  logMessage("\""+m_container.getContainerIdentity().getCanonicalName()+
				         "\" appears to be running elsewhere", 1);
 			  m_container.internalShutdown(13);
		  }
		  else
		  {
			 int exitCode = 9;
			 if ((m_traceMask & 0x40) > 0)
				logMessage("Permanent management connection failure, trace follows...", exception, 7);
             else
                logMessage("Permanent management connection failure", 1);
			 // A booted container is stopped through its agent; before boot it is stopped directly
			 // through internalShutdown.
			 if (m_container.isBooted())
				m_container.m_agent.shutdown(exitCode);
			 else
				m_container.internalShutdown(exitCode);
		  }
      }
   }

    /**
     * Closes every global subscription, then the container's own subscription, then the underlying
     * connector. After that it empties the handler list so later lookups find no delegates.
     */
    public void close()
    {
        IConsumer[] subscriptions = (IConsumer[]) m_globalSubscriptions.values().toArray(new IConsumer[0]);
        for (int i = 0; i < subscriptions.length; i++)
        {
            if (subscriptions[i] != null)
                subscriptions[i].close();
        }
        if (m_subscription != null)
            m_subscription.close();
        super.close();
        m_requestHandlers.removeAllElements();
    }
    
    /**
     * The flag is set before the superclass is told, so requests that arrive from then on are
     * dropped by onMessage rather than dispatched.
     */
    public void closePending()
    {
        m_closePending = true;
        super.closePending();
    }
    
    /**
     * Wraps the handler in a delegate keyed by the handler's comms type. Calling close on the
     * returned IConsumer unregisters it. Adding the same handler twice creates two delegates, and
     * only the earlier one is reached by onMessage.
     */
    public IConsumer addRequestHandler(ContainerImpl.RequestHandler handler)
    {
        RequestHandlerDelegate delegate = new RequestHandlerDelegate(handler);
        m_requestHandlers.addElement(delegate);
        return delegate;
    }
    
    private void removeRequestHandler(JMSConnectorServer.RequestHandlerDelegate handlerDelegate)
    {
        m_requestHandlers.removeElement(handlerDelegate);
    }
    
    /**
     * An instance ID that begins with "PRIMARY" or "BACKUP" sets the fault-tolerance role for a
     * directory service or agent manager. Component type is matched case-insensitively. Any other
     * prefix leaves the role unchanged, but the subscription is still made.
     */
    void addGlobalComponentSupport(
									String componentType,
									String instanceId
								  )
								  throws JMSException
    {
		if (componentType != null)
		{
			if (componentType.equalsIgnoreCase("DIRECTORY SERVICE"))
			{
				if (instanceId != null)
				{
					if (instanceId.indexOf("PRIMARY") == 0)
					{
						m_ftRoleOfDSinContainer = "PRIMARY"; 
					}
					else
					if (instanceId.indexOf("BACKUP") == 0)
					{
						m_ftRoleOfDSinContainer = "BACKUP"; 
					}
				}
			}
			else
			if (componentType.equalsIgnoreCase("AGENT MANAGER"))
			{
				if (instanceId != null)
				{
					if (instanceId.indexOf("PRIMARY") == 0)
					{
						m_ftRoleOfAMinContainer = "PRIMARY"; 
					}
					else
					if (instanceId.indexOf("BACKUP") == 0)
					{
						m_ftRoleOfAMinContainer = "BACKUP"; 
					}
				}
			}
		}

        String pseudoContainerID = ConnectorClient.getPseudoContainerID(componentType, instanceId);
        // The "*" sits where onMessage reads the requestor role, so requests from any role
        // addressed to this pseudo container reach this listener.
        IConsumer subscription = m_connector.subscribe(
                                                        "SonicMQ.mf."+"*."+m_domainName+'.'+pseudoContainerID,
                                                        m_domainName + '/' + pseudoContainerID,
                                                        this
                                                      );
        if (TRACE) System.out.println("JMSConnectorServer.addGlobalComponentSupport: subscription = " + subscription + ", pseudoContainerID = " + pseudoContainerID + ", instanceID = " + instanceId);															  
        // Keyed by pseudo container ID so that removeGlobalComponentSupport and close can find and
        // close the subscription.
        m_globalSubscriptions.put(pseudoContainerID, subscription);
    }

	
    /**
     * Closes and forgets the subscription for the pseudo container, if one was recorded. It then
     * clears the recorded role, but only when the instance ID begins with "PRIMARY" or "BACKUP".
     */
    void removeGlobalComponentSupport(
									   String componentType,
									   String instanceId
								     )
    {
        String pseudoContainerID = ConnectorClient.getPseudoContainerID(componentType, instanceId);
        IConsumer subscription = (IConsumer) m_globalSubscriptions.remove(pseudoContainerID);
        if (subscription != null)
            subscription.close();

		if (componentType != null)
		{
			if (componentType.equalsIgnoreCase("DIRECTORY SERVICE"))
			{
				if (instanceId != null)
				{
					if ((instanceId.indexOf("PRIMARY") == 0) || (instanceId.indexOf("BACKUP") == 0))
					{
						m_ftRoleOfDSinContainer = null; 
					}
				}
			}
			else
			if (componentType.equalsIgnoreCase("AGENT MANAGER"))
			{
				if (instanceId != null)
				{
					if ((instanceId.indexOf("PRIMARY") == 0) || (instanceId.indexOf("BACKUP") == 0))
					{
						m_ftRoleOfAMinContainer = null; 
					}
				}
			}
		}
    }
    
    /**
     * Publishes a notification and its handback to one listener. Content type 0 makes a receiving
     * connector's onMessage hand it to the client side instead of a request handler. Any failure
     * is swallowed and is logged only when trace bit 0x20 is set.
     */
    void sendDirectedNotification(
                                    String commsType,
                                    String destinationName,
                                    int listenerID,
                                    INotification notification,
                                    Object handback
                                 )
    {
        try
        {
            BytesMessage jmsMessage = new progress.message.jimpl.BytesMessage();
		    jmsMessage.setStringProperty("JMS_SonicMQ_mf_comms_type", commsType);
			jmsMessage.setIntProperty("JMS_SonicMQ_mf_listener_ID", listenerID);                       
            jmsMessage.setShortProperty("JMS_SonicMQ_mf_content_type", (short) 0);

            ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(bytesOutput);
            objectOutput.writeObject(notification);
            objectOutput.writeObject(handback);
            objectOutput.flush();
            // The body is an int byte count followed by one serialization stream holding the
            // notification, then the handback. The count lets the reader allocate an exact buffer,
            // as the request reader does with readInt.
            jmsMessage.writeInt(bytesOutput.size());
            jmsMessage.writeBytes(bytesOutput.toByteArray());
            Object[] newDestination = buildRequestArray(destinationName, new String("3"));
            // Expiry uses NOTIFICATION_TTL, which is two hours unless the system property
            // overrides it, not the request timeout.
            m_connector.publish(destinationName, jmsMessage, m_requestTimeout, NOTIFICATION_TTL, newDestination);
        }
        catch (java.lang.Throwable error)
        {
            if ((m_traceMask & 0x20) > 0)
               logMessage("Failed to send directed notification, trace follows...", error, 2);
        }
    }


    /**
     * Passes null as the container log call's first argument, so every message from this class is
     * logged the same way.
     */
    protected void logMessage(
							   String          message,
							   int        level
							 )
	{
        m_container.logMessage(null, message, level);	}


    protected void logMessage(
							   String                    message,
							   java.lang.Throwable             error,
							   int                       level
							 )
	{
        m_container.logMessage(null, message, error, level);	}
		
		
    /**
     * Becomes true once any request carrying the my_mgmt_node property has been handled, and
     * nothing in this class resets it.
     */
    public boolean gotCallsFromContainersWithMgmtNode()
    {
		return m_gotCallFromContainerWithMgmtNode;    }

    /**
     * Redelivered messages are ignored. A message whose content type cannot be read is logged and
     * dropped. Only content type 1 is treated as a request; every other value goes to
     * ConnectorClient.onMessage.
     */
    public void onMessage(final Message jmsMessage)
    {
        if (isRedelivered(jmsMessage))
            return;

        short contentType;
        try
        {
            contentType = jmsMessage.getShortProperty("JMS_SonicMQ_mf_content_type");
        }
        catch (JMSException error)
        {
            logMessage("Bad MF JMS message content type received .. dropping message, trace follows...", error, 2);
            return;
        }

        // requests are dropped once a close is pending; everything else goes to the client side
        if (m_closePending && contentType == 1)
            return;
        if (contentType != 1)
        {
            super.onMessage(jmsMessage);
            return;
        }

        RequestHandlerDelegate[] delegates;
        // Copies the handlers under the Vector's lock, so a handler added or closed during
        // dispatch cannot disturb the loop below.
        synchronized (m_requestHandlers)
        {
            delegates = new RequestHandlerDelegate[m_requestHandlers.size()];
            if (delegates.length > 0)
                m_requestHandlers.copyInto(delegates);
        }

        String commsType;
        try
        {
            commsType = jmsMessage.getStringProperty("JMS_SonicMQ_mf_comms_type");
        }
        catch (JMSException error)
        {
            logMessage("Bad MF JMS message comms type received .. dropping message, trace follows...", error, 2);
            return;
        }

        // the requestor role is the first subject element after the MF subject root
        final String requestorRole;
        try
        {
            // For a destination "SonicMQ.mf.R.dom.ctr", stripping the 11-character root leaves
            // "R.dom.ctr", and the role becomes "R".
            String subject = jmsMessage.getJMSDestination().toString().substring(MF_SUBJECT_ROOT_LENGTH);
            requestorRole = subject.substring(0, subject.indexOf('.'));
        }
        catch (JMSException error)
        {
            logMessage("Bad MF JMS message destination received .. dropping message, trace follows...", error, 2);
            return;
        }

        // The first delegate in registration order whose comms type equals the message's wins. If
        // none matches, the request is dropped without a reply or a log.
        for (int i = 0; i < delegates.length; i++)
        {
            if (delegates[i].m_commsType.equals(commsType))
            {
                final RequestHandlerDelegate delegate = delegates[i];
                // The task sets the requestor role on the scheduler's execution thread before the
                // handler runs. The handler therefore runs on that thread, not on the JMS delivery
                // thread.
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        ((TaskScheduler.ExecutionThread) Thread.currentThread()).setRole(requestorRole);
                        delegate.onMessage(jmsMessage);
                    }
                };
                m_taskScheduler.scheduleTask(task, true);
                return;
            }
        }
    }

    /**
     * Adapts one container request handler to JMS. It unmarshals a request, invokes the handler,
     * and marshals the reply. It also acts as the IConsumer returned by addRequestHandler.
     */
    public final class RequestHandlerDelegate
            implements MessageListener, IConsumer
    {
        
        private RequestHandlerDelegate(ContainerImpl.RequestHandler handler)
        {
            super();
            m_handler = handler;
            m_commsType = handler.getHandlerCommsType();
        }

        /**
         * Three phases, each with its own catch. Header properties and the target are read, then
         * the signature and arguments, then the call is made and any reply is sent. A failure in
         * either of the first two phases ends the request without any reply.
         */
        public void onMessage(Message jmsMessage)
        {
            String      destination = null;
            boolean     oneWay = false;
            long        timeToLive = -1;
            CanonicalName   targetName = null;
            AbstractMBean   mbean = null;
            Object[]        args = null;
            String[]        signature = null;
            IComponent      component = null;
            String          commsOperationName = null;
            BytesMessage    replyMessage = null;

            BytesMessage request = (BytesMessage) jmsMessage;
            try
            {
                destination = request.getStringProperty("JMS_SonicMQ_mf_reply_subject");
				// Any non-null value, not just a particular one, sets the outer class's flag.
				if (request.getStringProperty("JMS_SonicMQ_mf_my_mgmt_node") != null)
					m_gotCallFromContainerWithMgmtNode = true;
                try
                {                                             
                    // If the provider throws NullPointerException for this property, the request
                    // is treated as two-way and a reply will be sent.
                    oneWay = request.getBooleanProperty("JMS_SonicMQ_mf_oneway_request");
				}
                catch (NullPointerException error)
                {
                }
                if (!oneWay)
                {
                    try
                    {
                        // An unparsable timeout falls back to the connector's request timeout. The
                        // value later serves as both the reply's timeout and its time-to-live.
                        timeToLive = request.getLongProperty("JMS_SonicMQ_mf_timeout");
                    }
                    catch (NumberFormatException error)
                    {
                        timeToLive = m_requestTimeout;
                    }
				}
                targetName = new CanonicalName(request.getStringProperty("JMS_SonicMQ_mf_target"));

				// Keeps the domain and component names but replaces the container part with this
				// container's name, so a request addressed through a pseudo container resolves to
				// a local component.
				targetName = new CanonicalName(
                                                targetName.getDomainName(),
                                                m_container.getContainerIdentity().getContainerName(),
                                                targetName.getComponentName()
                                              );

                commsOperationName = request.getStringProperty("JMS_SonicMQ_mf_operation");
			   
                if ((m_traceMask & 0x10) > 0)
                {
                    StringBuffer message = new StringBuffer("Request received from "+destination);
                    if ((m_traceMask & 1) > 0)
                    {
                        message.append(", details...");
                        message.append("\n\ttarget = ").append(targetName.getCanonicalName());
                        message.append("\n\trequest = ").append(commsOperationName);
                    }
                    logMessage(message.toString(), 7);
                }
            }
            catch (java.lang.Throwable error)
            {
                if ((m_traceMask & 0x20) > 0)
                {
                   logMessage("Failed to unmarshal request, trace follows...", error, 7);
                   if (error instanceof InvocationTargetException)
                      logMessage(
                                  "Target exception follows...",
                                  ((InvocationTargetException) error).getTargetException(),
                                  7
                                );                                 
				}
                else
                   logMessage("Failed to unmarshal MF request.", 1);
                return;
			}
                                                          
            
            /*
             *
             *  If the request targets a component of the local container, 
             *  attempt to retrieve the local object.
             *
             */
            String componentName = targetName.getComponentName();
            // Repeats the MBean lookup until the MBean has a managed component. It stops early if
            // no MBean exists or the container starts closing, in which case the request is
            // abandoned. An empty component name skips the lookup and leaves component null.
            if (componentName.length() > 0)
            do
            {
                mbean = m_container.getMBean(componentName);
                if (m_container.isClosing())
                    return;
                if (mbean == null)
                    break;
                component = mbean.getManagedComponent();
            }
            while (component == null);
            
        	/*
             *
             *  Attempt to recreate the method signature and arguments.
             *
             */
            try
            {
               // Body layout: a boolean that is true when there are no arguments; otherwise an int
               // byte count, then one stream holding the String[] signature followed by the
               // Object[] arguments.
               if (request.readBoolean()) // no args
               {
                  args = IEmptyArray.EMPTY_OBJECT_ARRAY;
				  signature = IEmptyArray.EMPTY_STRING_ARRAY;
               }                                                                     
               else
               {
                  byte[] buf = new byte[request.readInt()];
                  request.readBytes(buf);
                  ByteArrayInputStream bytesInput = new ByteArrayInputStream(buf);
                  ObjectInputStream objectInput = null;
                  /*
                   * To ensure that parameters passed are resolved within the context
                   * of the component which is to receive the resulting method call.
                   */
				  if (
					   (component != null) &&
					   !(component instanceof IFrameworkComponent) &&
                      (commsOperationName.equals("invoke"))
                     )
                  {
                     // For "invoke" on a non-framework component, arguments are deserialized with
                     // the component's own class loader. This lets argument classes visible only
                     // to that component resolve.
                     objectInput = new LoaderInputStream(bytesInput, component.getClass().getClassLoader());
                  }
                  else
                     objectInput = new ObjectInputStream(bytesInput);
				  signature = (String[]) objectInput.readObject();    // Returns String[] of class names -- not the classes themselves
				  args = (Object[]) objectInput.readObject();
               }
            }
		    catch (java.lang.Throwable error)
			{
                if ((m_traceMask & 0x20) > 0)
                {
                      logMessage("Failed to unmarshal request, trace follows...", error, 7);
                      if (error instanceof InvocationTargetException)
                         logMessage(
                                     "Target exception follows...",
                                     ((InvocationTargetException) error).getTargetException(),
                                     7
                                   );                                 
                }
                else
                    logMessage("Failed to unmarshal MF request.", 1);
                return;
			}
            
            String operationName = commsOperationName;
            // For "invoke" the real operation name travels as the second argument. It labels the
            // reply and the log lines, while the handler is still called with the comms operation
            // "invoke".
            if (commsOperationName.equals("invoke"))
                operationName = (String) args[1];
                
			
            /*
             *  Prepare reply, if required.
			 *  Attempt to invoke specified operation on specified target.
			 *  Attempt to return reply or thrown exception, if required.
             *
             */
            
            Object reply = null;
            try
            {
               if (!oneWay)
               {
				  // Built before the call, so the "received" timestamp is taken before invocation
				  // and the "replied" timestamp after it; the difference covers the handler's run
				  // time. The correlation ID is copied so the requestor can match the reply.
				  replyMessage = new progress.message.jimpl.BytesMessage();
                  replyMessage.setJMSCorrelationID(request.getJMSCorrelationID());
				  replyMessage.setStringProperty("JMS_SonicMQ_mf_comms_type", request.getStringProperty("JMS_SonicMQ_mf_comms_type"));
                  replyMessage.setShortProperty("JMS_SonicMQ_mf_content_type", (short) 2);
                  replyMessage.setStringProperty("JMS_SonicMQ_mf_target", targetName.getCanonicalName());
                  replyMessage.setStringProperty("JMS_SonicMQ_mf_operation", operationName);
                  replyMessage.setLongProperty("JMS_SonicMQ_mf_received", System.currentTimeMillis());
               }

               reply = m_handler.invoke(targetName, commsOperationName, args, signature);

               if (oneWay)
                  return;
			}
            catch (java.lang.Throwable error)
            {
               // Failures during shutdown produce neither a log entry nor a reply.
               if (m_container.isClosing())
                  return;
               if ((m_traceMask & 0x20) > 0)
                  logMessage("Failed \""+operationName+"\" on ID="+targetName.getComponentName()+", trace follows...", error, 7);

                // Unwraps nested InvocationTargetExceptions down to the innermost non-null target,
                // so the reply carries the exception the operation itself threw.
                java.lang.Throwable cause = error;
                while ((cause != null) && cause instanceof InvocationTargetException)
                {
                    java.lang.Throwable nextCause = ((InvocationTargetException) cause).getTargetException();
                    if (nextCause == null)
                        break;
                    cause = nextCause;
                }
                
                // For JMX exceptions: a reply going to a destination containing ".JNDICLIENT."
                // gets the exception's cause, when one exists. Otherwise a
                // RuntimeOperationsException is replaced by its target only if that target is an
                // MFServiceNotActiveException.
                if ((cause instanceof JMException) || (cause instanceof JMRuntimeException))
                {
					if (destination.indexOf(".JNDICLIENT.") > 0)
					{
                        if (cause.getCause() != null)
                            cause = cause.getCause();
					}
                    else if (cause instanceof RuntimeOperationsException)
                    {
                        java.lang.Throwable targetException; 
                         
                        targetException = ((RuntimeOperationsException) cause).getTargetException();
                        if (targetException instanceof MFServiceNotActiveException)
                           cause = targetException;
                        
                   } 
                }

                // The exception becomes the reply object, so a two-way caller receives it as the
                // result.
                reply = cause;
                if (oneWay)      
                {
                   return;
                }

			}
            
            /*
             *  Reply, if required.
             *
             */
            try
            {
               // Only two-way requests reach this point, so replyMessage has been built. The body
               // is a boolean true for a null reply; otherwise false, then an int byte count and
               // the serialized result or exception.
               replyMessage.setLongProperty("JMS_SonicMQ_mf_replied", System.currentTimeMillis());
               replyMessage.writeBoolean(reply == null);
               if (reply != null)
               {
                   ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
                   ObjectOutputStream objectOutput = new ObjectOutputStream(bytesOutput);
                   objectOutput.writeObject(reply);
                   objectOutput.flush();
                   replyMessage.writeInt(bytesOutput.size());
                   replyMessage.writeBytes(bytesOutput.toByteArray());
               }
                String          replyType = new String("2");
                // The "2" tag is passed where notifications pass "3", matching content type 2 set
                // on the reply.
                Object[]        newDestination = buildRequestArray(destination, replyType);
                   
                if ((m_traceMask & 0x10) > 0)
                    logMessage("Reply sent to "+destination, 7);

                // The request's timeout, or the default when it could not be parsed, is used as
                // both the send timeout and the time-to-live.
                m_connector.publish(destination, replyMessage, timeToLive, timeToLive, newDestination);
            }
            catch (java.lang.Throwable error)
            {
               // If the reply cannot be serialized or sent, the requestor gets nothing. The
               // failure is logged with a trace when bit 0x20 is set, and otherwise with the error
               // text at level 1.
               if (m_container.isClosing())
                  return;
               if ((m_traceMask & 0x20) > 0)
                  logMessage("Failed to marshal reply to \""+operationName+"\" on ID="+targetName.getComponentName()+", trace follows...", error, 7);
               else
                  logMessage("Failed to marshal reply to \""+operationName+"\" on ID="+targetName.getComponentName()+":"+error.toString(), 1);
            }
            return;
		}
        
        /**
         * Removes this delegate from the outer list. Later requests with its comms type are
         * dropped unless another delegate with the same type is registered.
         */
        public void close()
        {
            removeRequestHandler(this);
        }
        
        ContainerImpl.RequestHandler m_handler;
        /**
         * Captured once at construction; onMessage in the outer class compares incoming comms
         * types against this value.
         */
        String m_commsType;
    }


	/**
	 * Characters stripped from a destination name before the requestor role is read.
	 */
	private static final int MF_SUBJECT_ROOT_LENGTH = "SonicMQ.mf.".length();

    /**
     * Registration order equals dispatch priority, because onMessage takes the first delegate
     * whose comms type matches.
     */
    private Vector m_requestHandlers = new Vector();
    /**
     * Maps pseudo container ID to the IConsumer subscribed for it.
     */
    private HashMap m_globalSubscriptions = new HashMap();

    private ContainerImpl m_container;
    private TaskScheduler m_taskScheduler;
    /**
     * Set by closePending and never cleared in this class; once true, requests are no longer
     * dispatched.
     */
    private boolean m_closePending = false;

    private boolean m_gotCallFromContainerWithMgmtNode;
   
    private boolean TRACE = false;

    private static final String NOTIFICATION_TTL_PROPERTY = "bradetec.mf.notificationTTL";
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 milliseconds.
     */
    private static final long NOTIFICATION_TTL_DEFAULT = 2 * 60 * 60 * 1000;  // Two hours
    private static long NOTIFICATION_TTL;

	static
	{
		// The property value is read in milliseconds. A non-numeric value makes Long.parseLong
		// throw during class initialization, which surfaces as an ExceptionInInitializerError.
		String value = System.getProperty(NOTIFICATION_TTL_PROPERTY);
		NOTIFICATION_TTL = (value == null)?NOTIFICATION_TTL_DEFAULT:Long.parseLong(value);
	}

}
