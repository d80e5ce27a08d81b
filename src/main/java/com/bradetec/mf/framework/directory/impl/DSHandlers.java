/*
 * Loads the directory-service handlers described by handler elements in the directory, registers
 * each one in a name table keyed by its entity name, and adds a built-in disk file handler. The
 * constructor runs the whole setup: getAllHandlers reads the handler elements,
 * handlerInfoFromElement turns each into a HandlerInfo, createDSHandler loads and instantiates the
 * class, and the loop checks the name before storing the handler. Callers then look up a handler
 * by name with getHandler and pass it to one of the wrapper methods. Each wrapper runs the handler
 * call with the thread's context class loader switched to the handler's own loader, restores the
 * old loader in a finally block, and turns any failure into a DirectoryServiceException. Folder
 * creation and blob attach or append also call the handler's doNotify after the write succeeds.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceHandlerException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.directory.IDebuggingMasks;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Package-private and final. One instance owns the handler table and the single context object
 * that it hands to every handler it creates, so all handlers share one DSHandlerContext.
 */
final class DSHandlers implements IDebuggingMasks, IHandlerConstants
{
    // the table contains all handlers currently registered
    private NameMapper                          m_handlersTable;
    
    /**
     * Directory service that supplies the handler definitions, class loading, logging and the blob
     * copies directory used by the disk handler.
     */
    private DirectoryService                    m_ds;
    /**
     * Built once in the constructor, before any handler is created. Both createDSHandler and
     * createDiskHandler pass this same object to setDSContext.
     */
    private DSHandlerContext                    m_dsContext;

    //--------HandlerInfo-------------------------------------------------
    
    // HandlerInfo describes a handler to be loaded: its class, classpath and name
    
    private class HandlerInfo{
        /**
         * Fully qualified class name, read from the DS_HANDLER_CLASS attribute.
         */
        String m_className;
        /**
         * Classpath built from the DS_HANDLER_ARCHIVES list. It is null rather than empty when the
         * list produces an empty string, so loadClass receives null in that case.
         */
        String m_classpath;
        /**
         * Raw name from DS_HANDLER_NAME. The constructor parses it into an EntityName and
         * registers the handler under that name.
         */
        String m_handlerName;
        
        HandlerInfo(String className,
                    String classpath,
                    String handlerName){
            m_className = className;
            m_classpath = classpath;
            m_handlerName = handlerName;
        }
    }

    /**
     * Order matters: m_dsContext must be assigned before the loop, because createDSHandler reads
     * it. A failure for one handler is logged at level 2 and skipped, so one bad definition does
     * not stop the others. getAllHandlers and getEntityName are called outside any try, so their
     * unchecked exceptions abort construction.
     */
    DSHandlers(DirectoryService ds)
    {
        m_ds = ds;

        // Empty table. Loaded handlers are added first and the disk handler last.
        m_handlersTable = new NameMapper();

        // create handler context
        m_dsContext = new DSHandlerContext(ds);

        //----- create handlers and register them----------------------------
        HandlerInfo[] handlerList = getAllHandlers();
        // One pass per HandlerInfo found by getAllHandlers. Order follows the listing of the
        // handlers folder.
        for(int i = 0; i < handlerList.length; i++)
        {
            IDSHandler handler = null;
            try {
                // Load failures, a missing no-arg constructor, or a class that does not implement
                // IDSHandler all land in the catch below.
                handler = createDSHandler(handlerList[i].m_className, handlerList[i].m_classpath);
            } catch (Exception e){
                // The log entry names both the class and the handler, and the exception's trace is
                // passed along with level 2.
                m_ds.logMessage("Could not create a handler for class  " + 
                    handlerList[i].m_className + " for handler " + 
                    handlerList[i].m_handlerName + ", trace follows...",
                    e, 2);
                // Skips registration of this handler only; the loop goes on with the next one.
                continue;
            }
            
            if (handler != null)
            {
                 //Register it
                EntityName eName = getEntityName(handlerList[i].m_handlerName);
                // Root cannot be handled by a handler
                if ( eName.isRoot() ){
                    // A handler whose name parses as the root is logged and not stored, so it
                    // cannot take over every path.
                    m_ds.logMessage("Could not create a handler for class  " + 
                        handlerList[i].m_className + " for handler " + 
                        handlerList[i].m_handlerName + 
                        ": Cannot register a root handler", 
                        2);
                } else {
                    // A unique name prefix must be involved
                    Object testHandler = m_handlersTable.getPrefix(eName);
                    // Two checks must both find nothing: getPrefix finds a handler already
                    // registered at a prefix of the new name, and get finds one registered at
                    // exactly that name. For example, once /a is registered, both /a and /a/b are
                    // refused here.
                    if (testHandler != null  || m_handlersTable.get(eName) != null) {
                        // The handler instance that was just created is dropped. No setHandlerName
                        // call is made on it.
                        m_ds.logMessage("Could not create a handler for class  " + 
                            handlerList[i].m_className + " for handler " + 
                            handlerList[i].m_handlerName + 
                            ": A handler with the same name prefix already exists", 
                            2);
                    } else {
                        // install the handler
                        handler.setHandlerName(eName.getName());
                        // setHandlerName is called before this line, so the handler knows its
                        // parsed name by the time it can be looked up.
                        m_handlersTable.set(eName, handler);
                    }
                }
            }
        }

        //----- create the standard disk file handler------------------------

        IDSHandler diskHandler;
        // The disk handler is built directly and not through the handler library. A failure is
        // logged, and the table is then left with only the loaded handlers.
        try {
            // Uses the blob copies directory from the directory service. The context is set inside
            // createDiskHandler.
            diskHandler = createDiskHandler();
            // Stored with set and without the root or prefix checks used for loaded handlers.
            m_handlersTable.set(getEntityName(DiskFileDSHandler.getHandlerName()), diskHandler);
        } catch (Exception e) {
            m_ds.logMessage("Could not create a handler for class  " + 
                "com.bradetec.mf.framework.directory.impl.DiskDSHandler" + 
                ", for handler " + DiskFileDSHandler.getHandlerName() + 
                ", trace follows...", e, 2);
        } 
    }

    //-----------public interface----------------------------------
    
    IDSHandler          getHandler(EntityName name){
        // Prefix lookup: returns the handler registered at the longest matching prefix of name, as
        // the registration check relies on, or null when no registered name covers it. Callers
        // must handle null before calling a wrapper.
        return (IDSHandler)m_handlersTable.getPrefix(name);
    }

    IDSHandler          getHandler(String name) throws DirectoryServiceException {
        // validateName parses and checks the string and throws DirectoryServiceException for a bad
        // name, so an invalid name never reaches the table.
        return getHandler(DirectoryService.validateName(name));
    }

    IDirElement         getElement(IDSHandler handler, String elementName) throws DirectoryServiceException
    {
        // Saved so that it can be restored in finally. Handler classes come from their own
        // archives through m_ds.loadClass, and any class or resource a handler loads through the
        // context loader must come from that same loader.
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            // The switch happens before the call, so everything the handler does on this thread
            // sees its own loader.
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getElement(elementName);
        }
        catch (Throwable t)
        {
            // Catches Throwable, Errors included, so a handler fault always reaches the caller as
            // a DirectoryServiceException.
            throw convertException(t);
        }
        finally
        {
            // Runs on both success and failure, so a thread taken from a pool never keeps the
            // handler's loader.
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Returns the handler's array unchanged. The class loader switch and exception conversion are
     * the same as in getElement.
     */
    IDirElement[]       getAllElements(IDSHandler handler, String dirName) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getAllElements(dirName);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Directory identities only. listAll returns every identity and listElements returns element
     * identities.
     */
    IDirIdentity[]      listDirectories(IDSHandler handler, String dirName) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.listDirectories(dirName);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Same wrapper pattern. The result type is the wider IIdentity, so directories and elements
     * can both appear.
     */
    IIdentity[]         listAll(IDSHandler handler, String dirName) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.listAll(dirName);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * getAllHandlers uses m_ds.listElements, not this wrapper, which takes a handler that has
     * already been resolved.
     */
    IElementIdentity[]  listElements(IDSHandler handler, String dirName) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.listElements(dirName);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * The rename is done by one handler, so both names are handled by the handler that was passed
     * in. No notification is sent here.
     */
    void rename(IDSHandler handler, String oldName, String newName) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            handler.rename(oldName, newName);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
  //----------file based support-----------------------------------------
    
    void                createFolder(IDSHandler handler, String folderPath, boolean existingOk) throws DirectoryServiceException
    {
        // Like the other writes, this only notifies after the handler call returns normally.
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            // existingOk is passed straight through. What happens to a folder that already exists
            // is up to the handler.
            handler.createFolder(folderPath, existingOk);
            // Notification comes after creation. If createFolder throws, control skips doNotify
            // and goes straight to the catch.
            handler.doNotify();

        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
     /**
      * Same as the overload above, but without the existingOk flag, so the handler's own default
      * for existing folders applies.
      */
     void                createFolder(IDSHandler handler, String folderPath) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            handler.createFolder(folderPath);
            handler.doNotify();

        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Unlike createFolder, no doNotify call is made after deleting.
     */
    void deleteFolder(IDSHandler handler, String folderPath) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            handler.deleteFolder(folderPath);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Each HashMap in the result describes one folder, as built by the handler. It is passed back
     * unchanged.
     */
    HashMap[]           listFolders(IDSHandler handler, String folderPath) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.listFolders(folderPath);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    /**
     * Returns both folders and elements below path, as maps built by the handler.
     */
    HashMap[]           listFSAll(IDSHandler handler, String path) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.listFSAll(path);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Filtered form: the flags choose folders, elements or both, and extension is passed to the
     * handler as a filter. The handler returns an ArrayList instead of a map array.
     */
    ArrayList           listFSAll(IDSHandler handler, 
                                  String path, 
                                  boolean getFolders,
                                  boolean getElements,
                                  String extension) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.listFSAll(path, getFolders, getElements, extension);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    /**
     * Element entries only, for the given folder.
     */
    HashMap[]           listFSElements(IDSHandler handler, String folderPath) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.listFSElements(folderPath);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Meta attributes are stored by the handler for path. No notification follows.
     */
    void                setMetaAttributes(IDSHandler handler, String path, HashMap attributes) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            handler.setMetaAttributes(path, attributes);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Returns the handler's map for path, which may be whatever the handler uses to mean none.
     */
    HashMap             getMetaAttributes(IDSHandler handler, String path) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getMetaAttributes(path);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * The same loader switch is applied to blob lookup by logical name.
     */
    IBlob             getBlobByLogicalName(IDSHandler handler, String logicalName) throws DirectoryServiceException {

        // An operation is invoked on any Thread: use the class loader of
        // the handler class while the handler does its work
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            // The returned IBlob is used after the original loader has been restored in finally.
            return handler.getBlobByLogicalName(logicalName);
        } catch (Throwable t) {
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    /**
     * forUpdate is passed through to the handler, which gives it its meaning.
     */
    IDirElement         getFSElement(IDSHandler handler, String elementPath, boolean forUpdate) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getFSElement(elementPath, forUpdate);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    /**
     * Bulk form of getFSElement for every element in folderPath, with the same forUpdate flag for
     * all of them.
     */
    IDirElement[]           getFSElements(IDSHandler handler, String folderPath, boolean forUpdate) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getFSElements(folderPath, forUpdate);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Adds getSubclassingDelta, passed to the handler's four-argument overload.
     */
    IDirElement         getFSElement(IDSHandler handler, String elementPath, boolean forUpdate, boolean getSubclassingDelta)
                                    throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getFSElement(elementPath, forUpdate, getSubclassingDelta);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Identity only, without the element's content.
     */
    IElementIdentity    getFSIdentity(IDSHandler handler, String elementPath) throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getFSIdentity(elementPath);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * A VersionOutofSyncException passes through unchanged only if it is a
     * DirectoryServiceException. Otherwise it is wrapped like any other throwable.
     */
    IElementIdentity    deleteFSElement(IDSHandler handler, String elementPath) throws DirectoryServiceException, VersionOutofSyncException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            // Returns the identity the handler reports for the deleted element. No doNotify is
            // made on delete.
            return handler.deleteFSElement(elementPath);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * The handler returns a token for the new version. Callers use it to stay in step with later
     * versions of the element.
     */
    INextVersionToken   createFSElement(IDSHandler handler, IDirElement element) throws DirectoryServiceException, VersionOutofSyncException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.createFSElement(element);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Applies a delta, not a full element. The token comes from the handler, as for
     * createFSElement.
     */
    INextVersionToken   updateFSElement(IDSHandler handler, IDeltaDirElement element)  throws DirectoryServiceException, VersionOutofSyncException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.updateFSElement(element);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Stream form. doNotify runs only after the handler has finished reading and storing the
     * stream.
     */
    void                attachFSBlob(IDSHandler handler, IBasicElement element, InputStream blobStream) throws  DirectoryServiceException, VersionOutofSyncException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            handler.attachFSBlob(element, blobStream);
            handler.doNotify();
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Byte-array form of attachFSBlob, with the same notification after success.
     */
    void                attachFSBlob(IDSHandler handler, IBasicElement element, byte[] blob) throws  DirectoryServiceException, VersionOutofSyncException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            handler.attachFSBlob(element, blob);
            handler.doNotify();
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Chunked upload: the blob arrives in several calls with increasing offsets. For example,
     * calls with last=false, false, true write three chunks and cause exactly one doNotify, after
     * the third call.
     */
    void                appendFSBlob(IDSHandler handler, 
                                      IBasicElement element, 
                                      byte[] blob,
                                      int offset,
                                      boolean last)  throws DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            // offset and last are passed unchanged. The handler decides how the chunk is placed.
            handler.appendFSBlob(element, blob, offset, last);

            // ONLY on the blob's end a notify must be sent
            if (last)
            {
                handler.doNotify(); 
            }
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Whole-blob read through the handler, with forUpdate passed through.
     */
    IBlob getFSBlob(IDSHandler handler, String elementPath, boolean forUpdate)  throws  DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getFSBlob(elementPath, forUpdate);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Reads from offset onward, so a caller can fetch a large blob in parts.
     */
    IBlob getFSBlob(IDSHandler handler, String elementPath, boolean forUpdate, int offset)  throws  DirectoryServiceException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            return handler.getFSBlob(elementPath, forUpdate, offset);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * Removes the blob as described by the delta. There is no doNotify here, unlike attach and
     * append.
     */
    void                detachFSBlob (IDSHandler handler, IDeltaDirElement delta)  throws DirectoryServiceException, VersionOutofSyncException
    {
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            handler.detachFSBlob(delta);
        }
        catch (Throwable t)
        {
            throw convertException(t);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    // -------private----------------------------------------------------------
    private DirectoryServiceException convertException(Throwable t)
    {
        // DS exceptions are passed on as they are
        if (t instanceof DirectoryServiceException)
        {
            // The same instance is returned, so its subclass and message are kept. All other
            // throwables, including runtime exceptions and Errors, are replaced by a
            // DirectoryServiceHandlerException that carries only their toString text, not the
            // original as a cause.
            return (DirectoryServiceException) t;
        }

        // all other (unexpected) exceptions are wrapped in a new exception
        return new DirectoryServiceHandlerException(t.toString());
    }

     // This method extracts the handler description from a handler element
    private HandlerInfo handlerInfoFromElement(IElement hadlerElement)
    {
        // Attributes are read by fixed key names from the element's attribute set.
        IAttributeSet handlerAttributes = hadlerElement.getAttributes();
        
        String handlerClass = (String) handlerAttributes.getAttribute("DS_HANDLER_CLASS");
        // Without a class there is nothing to load, so the element is dropped. getAllHandlers
        // skips null results.
        if(handlerClass == null)
        {
            return null;
        }
        
        // A name is also required, because registration is keyed by it.
        String handlerName = (String) handlerAttributes.getAttribute("DS_HANDLER_NAME");
        if(handlerName == null)
        {
            return null;
        }
        
        // The archive list is turned into one classpath string. An empty result becomes null in
        // the HandlerInfo below.
        String classpath = DirectoryService.listToClasspath((IAttributeList) handlerAttributes.getAttribute("DS_HANDLER_ARCHIVES"));

        return new HandlerInfo(handlerClass, classpath.length() > 0 ? classpath : null,
            handlerName);
    }

    private HandlerInfo[] getAllHandlers()
    {           
        IElementIdentity[]  libraryElements = null; 
        try{
            // If the folder cannot be listed, construction goes on with no loaded handlers, and
            // only the disk handler is registered.
            libraryElements = m_ds.listElements("/_MFLibrary/ds_handlers");
        } catch(DirectoryServiceException ex){
            // the handlers folder could not be listed: no handlers are created
            return new HandlerInfo[0];
        }
        
        ArrayList list = new ArrayList();
        // Each listed identity is fetched and then filtered by type.
        for(int i = 0; i < libraryElements.length; i++)
        {
            // get the corresponding item's content and store it
           IElement handlerElement = null;
            try{
                // The content is fetched before the type check, so every entry in the folder is
                // read. A read failure becomes an IllegalStateException that escapes the
                // constructor, because getAllHandlers is not called inside a try.
                handlerElement = m_ds.getElement(libraryElements[i].getName(), false);
            } catch (DirectoryServiceException e) {
                throw new IllegalStateException(e.toString());
            }
           // Only elements of type MF_DS_HANDLER are turned into HandlerInfo. Other element types
           // in the folder are ignored.
           if(libraryElements[i].getType().equals("MF_DS_HANDLER")){
                HandlerInfo handlerInfo = handlerInfoFromElement(handlerElement);
                if(handlerInfo != null)
                {
                    list.add(handlerInfo);
                }
            }
        }

        // Copies into an array of exactly the right size. With no valid handler elements the array
        // is empty and the constructor loop does nothing.
        HandlerInfo[] handlerList = new HandlerInfo[list.size()];
        list.toArray(handlerList);
        
        return handlerList;
    }

    private IDSHandler createDSHandler(String className, String classpath) throws Exception
    {
        // Loads the class through the directory service with the handler's classpath, which may be
        // null, and instantiates it with its no-argument constructor. Any failure propagates to
        // the constructor's catch.
        Object handler = m_ds.loadClass(className, classpath).newInstance();

        // The type check comes before use. The shared context is set before the handler is
        // returned, so a registered handler always has it.
        if(handler instanceof IDSHandler)
        {
            ((IDSHandler)handler).setDSContext(m_dsContext);
            return (IDSHandler)handler;
        }
        // The message names the class. The constructor logs it together with the handler name.
        throw new Exception(className + " must implement the 'IDSHandler' interface.");    
    }

    private IDSHandler createDiskHandler() throws    DirectoryServiceException, 
                                                    ClassNotFoundException,
                                                    InstantiationException,
                                                    IllegalAccessException
    {     
        // Built directly and not through class loading, so its class comes from this package. The
        // root of its storage is the blob copies directory.
        IDSHandler handler = new DiskFileDSHandler(m_ds.getBlobCopiesDir());
        // Receives the same shared context as the loaded handlers.
        handler.setDSContext(m_dsContext);

        return handler;
    }
                        
    private EntityName getEntityName(String path)
    {
        try {
            // A ConfigException is rethrown unchecked with only its text. In the constructor this
            // call is outside any try, so a handler element with an unparsable name aborts
            // construction.
            return new EntityName(path);
        } catch (ConfigException e) {
            throw new RuntimeException(e.toString());
        }
    } 

    // subscribe the naming listener with every registered handler
    public void subscribe(INamingListener listener)
    {
        // Unlike the wrappers above, this does not switch the context class loader around the
        // handler calls.
        try
        {
            // Scanning from the root name covers the whole table, the disk handler included. A
            // ConfigException from parsing "/" is rethrown unchecked.
            NameMapper.NamedPayLoad[] allHandlers = m_handlersTable.scan(new EntityName("/"));

            for (int i = 0; i < allHandlers.length; i++) {
           
             IDSHandler handler = (IDSHandler) allHandlers[i].getPayload();
                // The same listener object is handed to each handler. A handler that throws here
                // stops the loop, so later handlers are not subscribed.
                handler.subscribe(listener);

            }
        } catch (ConfigException configE) {
            throw new RuntimeException(configE.toString());
        }
    }
}
