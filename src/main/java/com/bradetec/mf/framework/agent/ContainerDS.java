/*
 * Gives the container a single set of Directory Service calls that work whether the service runs
 * in this JVM or is reached over the connector. Most methods test m_directory: when setLocalDS has
 * supplied a DSComponent the call goes straight to it, otherwise it is sent to the canonical DS
 * name built in the constructor, usually through dsInvoke, which can retry timeouts on the
 * container boot thread. Failures pass through convertException, so callers see an
 * MFRuntimeException, except a DSNotStartedException, which is rethrown itself. Remotely fetched
 * blobs are rebuilt with a reference to this object, which supplies the offset-based getBlob and
 * getFSBlob of IChunkedBlobStreamer.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.IBlobSource;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceClosedException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.framework.util.ContainerCompatibility;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Container - side implementation of the IDirectoryService.  The methods
 * are used by the Container to get information from the DS.
 * These methods are either implemented locally by an instance of DS (all
 * in the same JVM), or, if the DS is a remote process, they are implemented
 * by sending requests over the Microbroker connection to the 
 * IDirectoryAdminService DS instance. 
 */
public class ContainerDS implements IChunkedBlobStreamer, IBlobSource
{
    ContainerDS(ContainerImpl container, JMSConnectorServer connector, IContainerIdentity containerIdentity,
            String commType) 
    {
        m_container = container;
        m_connector = connector;
        m_containerIdentity = containerIdentity;
        m_commType = commType;
        
        // The DS name depends only on the container's domain, and it is passed as both target and
        // destination on every remote invoke.
        m_targetDS = new CanonicalName(m_containerIdentity.getDomainName(), 
                "DIRECTORY SERVICE", "DIRECTORY SERVICE").getCanonicalName();
    }
    
    public void setLocalDS(DSComponent directory)
    {
        // A non-null component switches every later call to the in-process path; while it is null,
        // calls go over the connector.
        m_directory = directory;
    }
    
    /**
     * Keeps the container's handler factory of "sonicfs:///" URLs, which the container could not
     * install JVM-wide when another factory was installed first.
     */
    void setURLStreamHandlerFactory(java.net.URLStreamHandlerFactory factory)
    {
        m_urlStreamHandlerFactory = factory;
    }

    IDirectoryAdminService getLocalDS()
    {
        // Returns null when no local component is set, meaning the DS is reached remotely.
        if (m_directory == null)
        {
            return null;
        }
        
        return m_directory.getDS();
    }
    
    boolean isLocalDS()
    {
        return m_directory != null;
    }
    
    String ping(String pingMessage) throws Exception
    {
        if (m_directory == null)
        {
            // This goes straight to the connector rather than through dsInvoke, so a timeout here
            // is neither retried nor logged as a retry.
            return (String)m_connector.invoke(m_commType, m_targetDS, m_targetDS, "ping", new Object[] {pingMessage}, 
                    new String[] {String.class.getName()});
        }
        
        // A local DS needs no round trip, so the message is echoed back unchanged.
        return pingMessage;
    }

    String ping(String containerID, Short[] versionInfo) throws Exception
    {
        if (m_directory == null)
        {
            // Like the single-argument ping, this bypasses dsInvoke and its retry handling.
            return (String)m_connector.invoke(m_commType, 
                                              m_targetDS, 
                                              m_targetDS, 
                                              "ping", 
                                              new Object[] {containerID, versionInfo}, 
                                              new String[] {String.class.getName(), Short[].class.getName()});
        }

        // versionInfo must hold at least four entries; they are unboxed and recorded for
        // containerID before the fixed reply is returned.
        ContainerCompatibility.addContainer(containerID, 
                                            versionInfo[0],
                                            versionInfo[1],
                                            versionInfo[2],
                                            versionInfo[3]);
        
        return "PONG";
    }
    
    IElement getFSElement(String subscriber, String elementPath)
    {
        try
        {
            if (m_directory == null)
            {
                return (IElement) dsInvoke("getFSElement", 
                        new Object[] {elementPath, Boolean.FALSE},
                        new String[] {String.class.getName(), Boolean.class.getName()} );
            }

            return m_directory.getFSElement(elementPath, Boolean.FALSE);
            
        }
        catch(Exception e)
        {
            // convertException returns the exception rather than throwing it, so this throw is
            // needed; only for DSNotStartedException does convertException throw by itself.
            throw convertException(e, 
                    "Failed to get FS configuration: " + elementPath);
        }
    }
    

    IElement getElement(String subscriber, String configID)
    {
        try
        {
            if (m_directory == null)
            {
                return (IElement) dsInvoke("getElement", 
                        new Object[] {subscriber, configID},
                        new String[] {String.class.getName(), String.class.getName()} );
            }

            return m_directory.getElement(subscriber, configID);
            
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get configuration: " + configID);
        }
    }

    IElement getElementByLogicalName(String subscriber, String logicalName)
    {
        return getElementByLogicalName(subscriber, logicalName, true);
    }
    
    IElement getElementByLogicalName(String subscriber, String logicalName, boolean retry)
    {
        try
        {
            if (m_directory == null)
            {
                // With retry false, a boot-thread timeout is logged once and then rethrown instead
                // of being tried again.
                return (IElement) dsInvoke("getElementByLogicalName", 
                        new Object[] {subscriber, logicalName},
                        new String[] {String.class.getName(), String.class.getName()},
                        retry );
            }
            
            return m_directory.getElementByLogicalName(subscriber, logicalName);
            
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get configuration: " + logicalName);
        }
    }

    IElement[] getElementsByLogicalNames(String subscriber, String[] logicalNames)
    {
        try
        {
            if (m_directory == null)
            {
                return (IElement[]) dsInvoke("getElementsByLogicalNames", 
                        new Object[] {subscriber, logicalNames},
                        new String[] {String.class.getName(), logicalNames.getClass().getName()} );
            }

            return m_directory.getElementsByLogicalNames(subscriber, logicalNames);
            
        }
        catch(Exception e)
        {
            // Joins the names for the message, e.g. {"a","b","c"} gives "a,b,c"; the conditional
            // leaves out the comma after the last name.
            String names = "";
            for(int i = 0; i < logicalNames.length; i++)
            {
                names += logicalNames[i] + (i + 1 == logicalNames.length ? "" : ",");
            }
            throw convertException(e, 
                    "Failed to get configurations: " + names);
        }
    }

    IDirIdentity[] listDirectories(String parentDir)
    {
        try
        {
            if (m_directory == null)
            {
                return (IDirIdentity[]) dsInvoke("listDirectories", 
                        new Object[] {parentDir},
                        new String[] {String.class.getName()} );
            }

            return m_directory.listDirectories(parentDir);
            
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to list directories under parent directory " + parentDir);
        }
    }

    IElementIdentity[] listElements(String dirName)
    {
        try
        {
            if (m_directory == null)
            {
                return (IElementIdentity[]) dsInvoke("listElements", 
                        new Object[] {dirName},
                        new String[] {String.class.getName()} );
            }

            return m_directory.listElements(dirName);
            
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to list elements in directory " + dirName);
        }
    }

    IDirElement[] getAllElements(String dirName)
    {
        try
        {
            if (m_directory == null)
            {
                return (IDirElement[]) dsInvoke("getAllElements", 
                        new Object[] {dirName, Boolean.FALSE},
                        new String[] {String.class.getName(), Boolean.class.getName()} );
            }

            return m_directory.getAllElements(dirName, Boolean.FALSE);
            
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get the elements in directory " + dirName);
        }
    }
    
    IIdentity[] listAll(String dirName)
    {
        try
        {
            if (m_directory == null)
            {
                return (IIdentity[]) dsInvoke("listAll", 
                        new Object[] {dirName},
                        new String[] {String.class.getName()} );
            }

            return m_directory.listAll(dirName);
            
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to list elements in directory " + dirName);
        }
    }
    
    @Override
    public IBlob getBlobByLogicalName(String subscriber, String logicalName)
    {
        try
        {
            if (m_directory == null)
            {
                // The DS reply is only the transport form; a null reply is returned as null before
                // any rewrapping.
                IBlob blob = (IBlob) dsInvoke("getBlobByLogicalName", 
                        new Object[] {subscriber, logicalName},
                        new String[] {String.class.getName(), String.class.getName()} );

                if(blob == null)
                {
                    return null;
                }
                
                // The logical flag is read before rewrapping so it can be reapplied to the new
                // Blob, which is built with this object as its streamer.
                boolean isLogical = blob.isLogicalName();
                blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
                if(isLogical)
                {
                    blob.setLogical(true);
                }
                return blob;
            }
            
            return m_directory.getBlobByLogicalName(subscriber, logicalName);
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get configuration: " + logicalName);
        }
    }
    

    IElement getElementForUpdate(String configID)
    {
        try
        {
            if (m_directory == null)
            {
                // The remote operation is getElement with a (String, Boolean) signature, and TRUE
                // marks the fetch as for update; the signature keeps it apart from
                // getElement(subscriber, configID).
                return (IElement) dsInvoke("getElement", 
                        new Object[] {configID, Boolean.TRUE},
                        new String[] {String.class.getName(), Boolean.class.getName()} );
            }

            return m_directory.getElement(configID, Boolean.TRUE);
            
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get configuration: " + configID);
        }
    }

    String exportDSBootFileString(String dsConfigElement)
    {
        try
        {
            if (m_directory == null)
            {
                return (String) dsInvoke("exportDSBootFileString", 
                        new Object[] {dsConfigElement},
                        new String[] {String.class.getName()} );
            }

            return m_directory.exportDSBootFileString(dsConfigElement);
            
        }
        catch(Exception e)
        {
            // Same conversion path as the other lookups; the message names the element that failed
            // to export.
            throw convertException(e, 
                    "Failed to export to XML the DS configuration from: " + dsConfigElement);
        }
    }

    IElement[] getElements(String subscriber, String[] configIDs)
    {
        try
        {
            if (m_directory == null)
            {
                return (IElement[]) dsInvoke("getElements", 
                        new Object[] {subscriber, configIDs},
                        new String[] {String.class.getName(), configIDs.getClass().getName()} );
            }

            return m_directory.getElements(subscriber, configIDs);
            
        }
        catch(Exception e)
        {
            String configNames = "";
            for(int i = 0; i < configIDs.length; i++)
            {
                // Builds a comma-separated list of the IDs for the error message, with no comma
                // after the last one.
                configNames += configIDs[i] + (i + 1 == configIDs.length ? "" : ",");
            }
            throw convertException(e, 
                    "Failed to get configurations: " + configNames);
        }
    }

    IBlob getFSBlob(String subscriber, String elementPath)
    {
        try
        {
            if (m_directory == null)
            {
                IBlob blob = (IBlob)dsInvoke("getFSBlob", 
                        new Object[] {elementPath, Boolean.FALSE},
                        new String[] {String.class.getName(), Boolean.class.getName()});

                 // Unlike getBlobByLogicalName, the FS path marks the rebuilt blob as logical
                 // unconditionally.
                 blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);

                 blob.setLogical(true);
                 
                 return blob;
            }

            return m_directory.getFSBlob(elementPath, Boolean.FALSE);
        } 
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get binary FS attachment: " + elementPath );
        }
    }

    /**
     * Parameter types for the offset-based remote getBlob; their order must match the params array
     * built there.
     */
    private static final String[] GET_PARTIAL_BLOB_SIGNATURE = {String.class.getName(), Boolean.class.getName(),
        Integer.class.getName()};
    
    public IBlob getBlob(String elementName, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        try
        {
            // This method always goes remote, even when a local DS is set; the boolean and offset
            // are boxed to fit GET_PARTIAL_BLOB_SIGNATURE.
            final IBlob blob = (IBlob) dsInvoke("getBlob", 
                    new Object[] {elementName, new Boolean(forUpdate), new Integer(offset)},
                    GET_PARTIAL_BLOB_SIGNATURE);
            return new Blob(blob.getElement(), blob.getBlobBytes(), this);
            
        }
        catch(Exception e)
        {
            throw convertException(e, "Failed to get binary attachment: " + elementName);
        }
    }
    
    private static final String[] GET_FS_BLOB_PARTIAL_SIGNATURE = {String.class.getName(), Boolean.class.getName(),
        Integer.class.getName()};

    public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        try
        {
                        
            // Always remote as well, and the rebuilt blob is marked logical just as on the other
            // FS blob path.
            IBlob blob = (IBlob) dsInvoke("getFSBlob", 
                    new Object[] {elementPath, new Boolean(forUpdate), new Integer(offset)},
                    GET_FS_BLOB_PARTIAL_SIGNATURE);
             
            blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);

            blob.setLogical(true);
            
            return blob;
            
        } 
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get binary attachment: " + elementPath );
        }
    }
    
    IBlob getBlob(String subscriber, String configID)
    {
        try
        {
            if (m_directory == null)
            {
                IBlob blob = (IBlob) dsInvoke("getBlob", 
                        new Object[] {subscriber, configID},
                        new String[] {String.class.getName(), String.class.getName()});
                // Rebuilt with this object as the streamer, but, unlike the logical-name and FS
                // paths, without setting the logical flag.
                blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
                return blob;
            }

            return m_directory.getBlob(subscriber, configID);
        } 
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get binary attachment: " + configID );
        }
    }
    
    IElement[] getAllElements(String subscriber, String dirName)
    {
        try
        {
            if (m_directory == null)
            {
                return (IElement[]) dsInvoke("getAllElements", 
                        new Object[] {subscriber, dirName},
                        new String[] {String.class.getName(), String.class.getName()} );
            }

            return m_directory.getAllElements(subscriber, dirName);
            
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get configuration: " + dirName);
        }
    }
    
    Object[] reconcileCache(String containerID,
            Short[] versionInfo,
            Long myBackupVersion,
            IElementIdentity[] identities,
            HashMap deletedConfigurations,
            String[] dirNames,
            HashMap logicalMap) 
    {
        try
        {
            if (m_directory == null)
            {
                // Sent directly through the connector, not through dsInvoke, so there is no retry;
                // the shift gives four times the connector's request timeout, e.g. 30 << 2 = 120.
                return (Object[]) m_connector.invoke(m_commType, m_targetDS, m_targetDS, 
                        "reconcileCache", 
                        new Object[] {containerID, versionInfo, myBackupVersion, identities, 
                            deletedConfigurations, dirNames, logicalMap},
                        new String[] {String.class.getName(), Short[].class.getName(), 
                        				Long.class.getName(), identities.getClass().getName(),
                                        HashMap.class.getName(), String[].class.getName(),
                                        HashMap.class.getName()},
                        (m_connector.getRequestTimeout() << 2));
            }

            return m_directory.reconcileCache(containerID, versionInfo, myBackupVersion, identities, 
                    deletedConfigurations, dirNames, logicalMap);
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get configuration of updated/new elements." );
        }
    }
    
    INextVersionToken setElement(IBasicElement element)
    {
        // Each pass attempts the write once; only a missing directory leads to another pass, after
        // the parent directories have been created.
        while(true)
        {
            try
            {
                if (m_directory == null)
                {
                    return (INextVersionToken) dsInvoke("setElement", 
                            new Object[] {element, null},
                            new String[] {IBasicElement.class.getName(), IDeltaView.class.getName()} );
                }
    
                return m_directory.setElement(element, null);
                
            }
            catch(DirectoryDoesNotExistException e)
            {
                String dirname = "";
                // Builds the parent paths from the element name, e.g. for "/a/b/c" there are three
                // tokens, the loop runs for i=3 and i=2 and creates "/a" then "/a/b"; the last
                // token is the element itself.
                StringTokenizer st = new StringTokenizer(element.getIdentity().getName(), "/");
                for(int i=st.countTokens(); i>1; i--)
                {
                    dirname += '/' + st.nextToken();
                    try
                    {
                        // A DirectoryServiceException here is ignored so the remaining prefixes
                        // are still tried; any other exception ends setElement.
                        createDirectory(dirname);
                    }
                    catch(DirectoryServiceException dse) {}
                    catch(Exception de)
                    {
                        throw convertException(de, "Failed to create DS directory: " + dirname );
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure other than a missing directory is converted and ends the loop.
                throw convertException(e, 
                        "Failed to set configuration: " + element.getIdentity().getName() );
            }
        }
    }
    
    void deleteElement(String configID)
    {
        try
        {
            // A missing element or a closed DS counts as done: those two exceptions are swallowed
            // below, and everything else is converted.
            if (m_directory == null)
            {
                dsInvoke("deleteElement", 
                        new Object[] {configID, null},
                        new String[] {String.class.getName(), IDeltaView.class.getName()} );
            }
            else
            {
                m_directory.deleteElement(configID, null);
            }
        }
        catch(DirectoryDoesNotExistException e)
        {
            // the configuration may already have been deleted
        }
        catch(DirectoryServiceClosedException closed)
        {
            // ignore
        }
        catch(Exception e)
        {
            throw convertException(e, "Failed to delete configuration: " + configID );
        }
    }

    
    String storageToLogical(String storageName)
    {
        try
        {
            if (m_directory == null)
            {
                return (String) dsInvoke("storageToLogical", 
                        new Object[] {storageName},
                        new String[] {String.class.getName()} );
            }

            return m_directory.storageToLogical(storageName);
        }
        catch(Exception e)
        {
            throw convertException(e, 
                    "Failed to get logical name for : " + storageName);
        }
    }
   
    /**
     * Lets raw exceptions through; its only caller, setElement, decides which of them to ignore.
     */
    private void createDirectory(String dirName) throws Exception
    {
        if (m_directory == null)
        {
            dsInvoke("createDirectory", new Object[] {dirName},
                    new String[] {String.class.getName()} );
        }
        else
        {
            m_directory.createDirectory(dirName);
        }
    }
    
    /**
     * Returns the exception for the caller to throw, except for DSNotStartedException, which it
     * throws itself.
     */
    private MFRuntimeException convertException(Exception e, String msg)
    {
        if(e instanceof DSNotStartedException)
        {
            DSNotStartedException dse = (DSNotStartedException)e;
            // Before being rethrown, the DSNotStartedException gets a linked
            // InvokeTimeoutException carrying its own text.
            dse.setLinkedException(new InvokeTimeoutException(e.toString()));
            throw dse;
        }
        MFRuntimeException mfe = null;
        if(e instanceof MFRuntimeException)
        {
            // An MFRuntimeException passes through unchanged and msg is dropped; any other
            // exception is wrapped with msg and linked as the cause.
            mfe = (MFRuntimeException) e;
        }
        else
        {
            mfe = new MFRuntimeException(msg);
            mfe.setLinkedException(e);
        }
        return mfe;
    }

    
    private Object dsInvoke(String operation, Object[] params, String[] signature) 
    	throws Exception
    {
        // The three-argument form always allows retries.
        return dsInvoke(operation, params, signature, true);
    }
    
    private Object dsInvoke(String operation, Object[] params, String[] signature, boolean retry) 
    	throws Exception
    {
        Object returnValue;

        // Used to keep track of the last exception caught during retries.  Set to
        // null by default.
        Exception priorException = null;

        while(true) 
        {
            try
            {
                // Every attempt sends the same params and signature; success after an earlier
                // failure is reported once at level 3.
                returnValue = m_connector.invoke(
                            m_commType, 
                            m_targetDS, 
                            m_targetDS, 
                            operation, 
                            params, 
                            signature);
                            
                // if previously exception was caught but now everything successful.
                if(priorException != null)
                {
                    m_connector.logMessage("...retry successful", 3);
                }

                return returnValue;            
            }
            catch(Exception e)
            {
                if (m_container.isClosing())
                {
                    // When the container is closing, the failure is returned at once instead of
                    // being retried.
                    throw e;
                }
                
                // only timeouts on the container boot thread are retried
                if (!ContainerUtil.isCausedByTimeout(e)
                        || !Thread.currentThread().getName().startsWith("Container boot thread"))
                {
                    throw e;
                }
                
                // Log the stack trace only when tracing asks for it; otherwise
                // just log a minimal message
				int traceMask = m_connector.getTraceMask();
            	// With bit 0x20 of the trace mask set, every retry is logged at level 7, and the
            	// stack trace is included only when bit 1 is also set.
            	if((traceMask & 0x20) > 0)
				{
				    if((traceMask & 1) > 0)
			    	{
				        m_connector.logMessage(
                                "Timeout while communicating with the Directory Service, retrying...", 
                                e, 
                                7);
				    }
				    else
			        {
				        m_connector.logMessage(
                                "Timeout while communicating with the Directory Service, retrying...", 
                                7);
			        }
				}
				else
				{
				    // Log on the first attempt, and afterwards only when the
				    // error differs from the previous attempt
				    boolean log = false;
				    // Without that trace bit, a retry is logged only when the failure is new. For
				    // example, repeated timeouts with the same class and message are logged once,
				    // while a changed message logs again; the two message checks together cover a
				    // null message on either side.
				    if(priorException == null)
				    {
				        log = true;
				    }
				    else
				    {
				        // Logs when the earlier exception is not an instance of the new
				        // exception's class.
				        if(!(e.getClass().isInstance(priorException)))
				        {
				            log = true;
				        }
				        else
				        {
							if(priorException.getMessage() != null && 
						           !priorException.getMessage().equals(e.getMessage()))
							{
							    log = true;
							}
							else if(e.getMessage() != null && 
							        !e.getMessage().equals(priorException.getMessage()))
							{
							    log = true;
							}
				        }
				    }
				    
				    if(log)
				    {
						m_connector.logMessage("Timeout while communicating with the Directory Service, retrying...", 
						        2);
				    }
				}
                
                // With retry true the loop has no attempt limit; it ends only on success, on a
                // failure that is not retried, or when the container starts closing.
                if (retry)
                {
                    priorException = e; // Used in the next iteration through this 
                    // loop via comparison to the exception that is thrown by the
                    // next attempt to access the DS. If the same error then no new
                    // error is logged.
                    continue;
                }
                // With retry false the timeout has been logged above and is now rethrown to the
                // caller.
                throw e;
            }
        }
    }
    
    public void registerInterestInChanges(String subscriber, String logicalName)
    {
        try
        {
            if (m_directory == null)
            {
                dsInvoke("registerInterestInChanges", 
                        new Object[] {subscriber, logicalName},
                        new String[] {String.class.getName(), String.class.getName()} );
            }
            else
            {
                // Registration for change notices goes to the local DS when present; otherwise it
                // goes through dsInvoke with retry allowed.
                m_directory.registerInterestInChanges(subscriber, logicalName);
            }
        }
        catch (Exception e)
        {
            // The message names both the subscriber and the element so the failed registration can
            // be identified.
            throw convertException(e, "Failed to register interest in changes; " +
                    "container: " + subscriber + " element " + logicalName);
        }
    }

    private ContainerImpl m_container;
    private JMSConnectorServer m_connector;
    /**
     * Null means the DS is remote; every method branches on this field.
     */
    private DSComponent m_directory;
    private final IContainerIdentity m_containerIdentity;
    /**
     * Passed as the first argument to every connector invoke.
     */
    private final String m_commType;
    private String m_targetDS;
    private java.net.URLStreamHandlerFactory m_urlStreamHandlerFactory;
    
}
