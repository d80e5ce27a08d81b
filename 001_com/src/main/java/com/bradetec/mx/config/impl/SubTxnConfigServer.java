/*
 * Provides a nested transaction over a parent TxnConfigServer, sharing the parent's data store.
 * Loads look in the local element cache first and otherwise clone the parent's element into this
 * server, mirroring the parent element's state onto the copy. commit validates every pending
 * element, replays the recorded DSTransaction actions on the parent, copies modified and
 * unmodified elements onto the parent's copies, then marks the local copies stored or deleted and
 * starts a fresh transaction. rollback instead refreshes local copies from the parent or drops
 * them. Both lock this server first and then the parent, and m_createElements links each
 * CreateElement action to the local element it came from.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * SubTxnConfigServer is the nested transactional ConfigServer 
 * 
 */
public class SubTxnConfigServer extends TxnConfigServer
{
    /**
     * Parent ConfigServer
     */
    TxnConfigServer                  m_cs;

    /**
     * Elements which have been created locally
     */
    Map                             m_createElements = new HashMap();

    /**
     * Create a SubTxnConfigServer with a parent ConfigServer.  
     * Creates an empty transaction.
     * 
     * @param cs a TxnConfigServer.  Cannot be null.
     */
    SubTxnConfigServer(TxnConfigServer cs)throws ConfigServiceException
    {
        // The nested server is built over the parent's own data store, so the transactions created
        // in commit and rollback come from the same store the parent uses.
        super(cs.m_ds);
        
        // Every load falls back to this parent, and commit applies all local changes to it.
        m_cs = cs;
    }
    
    /**
     * {@inheritDoc}
     */
    public void close() throws ConfigServiceException
    {
        // The superclass releases its own state first; the create map is then emptied and dropped.
        super.close();

        if(m_createElements != null)
        {
            m_createElements.clear();
            // After close the map is null, and commit, rollback, flush and elementCreated use it
            // without a null check, so none of them may be called on a closed server.
            m_createElements = null;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public IConfigElement loadConfigElement(String configElementName)throws ConfigServiceException
    {
        try
        {
            // A local hit wins, so changes made in this transaction stay visible instead of the
            // parent's version.
            ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(configElementName, "");
            if(configElement != null)
            {
                return configElement;
            }
            
            // If the parent is itself a SubTxnConfigServer, this call recurses up the chain of
            // nested servers until some level has the element.
            ConfigElementImpl parentConfigElement = (ConfigElementImpl)m_cs.loadConfigElement(configElementName);
            if(parentConfigElement == null)
            {
                // configElement is still null here, so an element unknown to the parent is
                // returned as null.
                return configElement;
            }
            
            // The clone is bound to this server under the same name, so later edits change only
            // the local copy until commit.
            configElement = (ConfigElementImpl)parentConfigElement.clone(this, parentConfigElement.getName());
            setState(parentConfigElement.getState(), configElement);
            
            return configElement;
        }
        catch(ConfigServiceException ex)
        {
            // Wraps with the element name; with nested servers each level adds its own wrapping
            // around the parent's exception.
            throw new ConfigServiceException("cs-load-ce-failed", new Object[]{configElementName}, ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public IConfigElement loadLocalConfigElement(String configElementName) throws ConfigServiceException
    {
        try
        {
            ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(configElementName, "");
            if(configElement != null)
            {
                return configElement;
            }
            
            // Same flow as loadConfigElement, but the fallback asks the parent for its local
            // lookup instead of its full load.
            ConfigElementImpl parentConfigElement = (ConfigElementImpl)m_cs.loadLocalConfigElement(configElementName);
            if(parentConfigElement == null)
            {
                return configElement;
            }
            
            configElement = (ConfigElementImpl)parentConfigElement.clone(this, parentConfigElement.getName());
            setState(parentConfigElement.getState(), configElement);
            
            return configElement;
        }
        catch(ConfigServiceException ex)
        {
            throw new ConfigServiceException("cs-load-ce-failed", new Object[]{configElementName}, ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */    
    public Set loadConfigElements(Query query) throws ConfigServiceException
    {
        try
        {
            Set configElements = new HashSet();
            
            // As in loadConfigElement, a parent result already in the local cache is returned as
            // the local copy. Other parent results are cloned.
            Set parentConfigElements = m_cs.loadConfigElements(query);
            Iterator it = parentConfigElements.iterator();
            while(it.hasNext())
            {
                ConfigElementImpl parentConfigElement = (ConfigElementImpl)it.next();
                // Matching is by name with the same empty second key used by the single-element
                // loads.
                ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(parentConfigElement.getName(), "");
                if(configElement == null)
                {
                    configElement = (ConfigElementImpl)parentConfigElement.clone(this, parentConfigElement.getName());
                    setState(parentConfigElement.getState(), configElement);
                }
                // An element the parent query returns is only included if it is among the parent's
                // results, so elements created only locally are not found by a query.
                configElements.add(configElement);
            }
            return configElements;
        }
        catch(ConfigServiceException ex)
        {
            // Unlike the single loads, no element name is passed with the error key.
            throw new ConfigServiceException("cs-load-ces-failed", ex);
        }
    }
    
    /**
     * Commit all the local changes.  The transaction is then 
     * reset to empty.
     * 
     * @throws ConfigServiceException if the commit fails.
     */
    public synchronized void commit() throws ConfigServiceException
    {
        // commit the local transction elements as a group on the parent
        // managed resource, then reset local start to pristine
        try
        {
            // Holding the parent's lock keeps any other code that also synchronizes on the parent
            // out while actions are replayed; the lock order is this server, then the parent, the
            // same as in rollback.
            synchronized(m_cs)
            {
                // run through the pending elements and validate the elements
                Iterator it = m_newElements.iterator();
                // Every pending element is validated before any action touches the parent, so an
                // incomplete element fails the commit while the parent is still unchanged.
                while(it.hasNext())
                {
                    ConfigElementImpl configElement = (ConfigElementImpl)it.next();
                    configElement.validateComplete();
                }
                
                it = m_modifiedElements.iterator();
                while(it.hasNext())
                {
                    ConfigElementImpl configElement = (ConfigElementImpl)it.next();
                    configElement.validateComplete();
                }
    
                it = m_unmodifiedElements.iterator();
                while(it.hasNext())
                {
                    ConfigElementImpl configElement = (ConfigElementImpl)it.next();
                    configElement.validateComplete();
                }
            
                // now all the elements are valid - do working transaction
                it = m_txn.getActions().iterator();
                // Actions are replayed in the order they were recorded, so for example a folder
                // created before an element is stored has its CreateFolder applied first.
                while(it.hasNext())
                {
                    DSTransaction.Action action = (DSTransaction.Action)it.next();
                    
                    // Blob attach and detach actions are skipped; the blob reaches the parent
                    // through setInputStream on the cloned element instead.
                    if(action instanceof DSTransaction.AttachBlob)
                    {
                    }
                    else if(action instanceof DSTransaction.CreateElement)
                    {
                        DSTransaction.CreateElement createElement = (DSTransaction.CreateElement)action;
                        // elementCreated keys this map by getDirectoryElementName, while the
                        // lookup uses the action's identity name; when nothing matches, no element
                        // is stored for this action.
                        ConfigElementImpl configElement = (ConfigElementImpl)m_createElements.get(createElement.m_element.getIdentity().getName());
                        if(configElement != null)
                        {
                            // The copy is bound to the parent, and the blob and any modified
                            // meta-attributes are set on it before it is stored there.
                            ConfigElementImpl parentConfigElement = (ConfigElementImpl)configElement.clone(m_cs, configElement.getName());
                            if(configElement.m_blob != null)
                            {
                                parentConfigElement.setInputStream(configElement.m_blob);
                            }
                            if(configElement.isMetaAttributesModified())
                            {
                                parentConfigElement.setMetaAttributes(configElement.getMetaAttributes());
                            } 
                               
                            m_cs.storeConfigElement(parentConfigElement);
                        }
                    }
                    else if(action instanceof DSTransaction.CreateFolder)
                    {
                        DSTransaction.CreateFolder createFolder = (DSTransaction.CreateFolder)action;
                        // Folder creation is delegated to the parent by name.
                        m_cs.createFolder(createFolder.m_folderName);
                    }
                    else if(action instanceof DSTransaction.DeleteElement)
                    {
                        DSTransaction.DeleteElement deleteElement =(DSTransaction.DeleteElement)action;
                        // Deletion goes to the parent by element name; the local copies are marked
                        // deleted later from m_removedElements.
                        m_cs.removeConfigElement(deleteElement.m_elementName);
                    }
                    else if(action instanceof DSTransaction.DeleteFolder)
                    {
                        DSTransaction.DeleteFolder deleteFolder = (DSTransaction.DeleteFolder)action;
                        m_cs.deleteFolder(deleteFolder.m_folderName);
                    }
                    else if(action instanceof DSTransaction.DetachBlob)
                    {
                    }
                    else if(action instanceof DSTransaction.Rename)
                    {
                        DSTransaction.Rename rename = (DSTransaction.Rename)action;
                        // Renaming loads the parent's copy under the old name and renames it in
                        // place; if the parent has no such element, the rename is skipped.
                        ConfigElementImpl configElement = (ConfigElementImpl)m_cs.loadConfigElement(rename.m_oldName);
                        if(configElement != null)
                        {
                            configElement.setName(rename.m_newName);
                        }
                    }
                    else if(action instanceof DSTransaction.SetAttributes)
                    {
                        DSTransaction.SetAttributes setAttributes = (DSTransaction.SetAttributes)action;
                        // Meta-attributes are set on the parent by element name, not through a
                        // loaded element.
                        m_cs.setMetaAttributes(setAttributes.m_name, setAttributes.m_attributes);
                    }
                    else if(action instanceof DSTransaction.UpdateElement)
                    {
                        // basically a no-op
                    }
                }
    
                // schedule the modified parent elements for update
                Object objs[] = m_modifiedElements.toArray();
                // Each array is a copy of its set, so the set may change inside the loop, for
                // example through elementStored, without a ConcurrentModificationException.
                for(int i = 0 ; i < objs.length ; i++)
                {
                    ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                    // If the parent already holds the element, its contents are replaced with the
                    // local contents; otherwise a new copy is cloned and stored on the parent.
                    ConfigElementImpl parentConfigElement = (ConfigElementImpl)m_cs.loadConfigElement(configElement.getName());
                    if(parentConfigElement != null)
                    {
                        parentConfigElement.clear();
                        parentConfigElement.putAll(configElement);
                    }
                    else
                    {
                        parentConfigElement = (ConfigElementImpl)configElement.clone(m_cs, configElement.getName());
                        if(configElement.m_blob != null)
                        {
                            parentConfigElement.setInputStream(configElement.m_blob);
                        }
                        if(configElement.isMetaAttributesModified())
                        {
                            parentConfigElement.setMetaAttributes(configElement.getMetaAttributes());
                        }
                        m_cs.storeConfigElement(parentConfigElement);
                    }
                }
                
                objs = m_unmodifiedElements.toArray();
                // Unmodified elements are copied the same way, but a clone made when the parent
                // lacks the element is not passed to storeConfigElement, unlike the modified case.
                for(int i = 0 ; i < objs.length ; i++)
                {
                    ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                    ConfigElementImpl parentConfigElement = (ConfigElementImpl)m_cs.loadConfigElement(configElement.getName());
                    if(parentConfigElement != null)
                    {
                        parentConfigElement.clear();
                        parentConfigElement.putAll(configElement);
                    }
                    else
                    {
                        parentConfigElement = (ConfigElementImpl)configElement.clone(m_cs, configElement.getName());
                        if(configElement.m_blob != null)
                        {
                            parentConfigElement.setInputStream(configElement.m_blob);
                        }
                        if(configElement.isMetaAttributesModified())
                        {
                            parentConfigElement.setMetaAttributes(configElement.getMetaAttributes());
                        }
                    }
                }
                
                // now run through the new and modified elements and mark is stored
                objs = m_newElements.toArray();
                for(int i = 0 ; i < objs.length ; i++)
                {
                    ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                    // Only new and modified elements are marked stored; unmodified ones keep their
                    // current local state.
                    elementStored(configElement);
                }
                
                objs = m_modifiedElements.toArray();
                for(int i = 0 ; i < objs.length ; i++)
                {
                    ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                    elementStored(configElement);
                }
                
                // now run through the removed elements and mark them as deleted
                objs = m_removedElements.toArray();
                for(int i = 0 ; i < objs.length ; i++)
                {
                    ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                    // Removed elements are marked deleted by name, unlike rollback, which passes
                    // the element itself.
                    elementDeleted(configElement.getName());
                }
    
                // now running clean - everything has committed.  get a new
                // transaction
                m_txn = (DSTransaction)m_ds.createTransaction();
                // Reached only when nothing above threw, so a failed commit keeps its actions for
                // the rollback below.
                m_createElements.clear();
            }
        }
        catch (Exception ex)
        {
            try
            {
                // rollback only resets local state and m_txn and only reads from the parent, so
                // any actions already applied to the parent before the failure stay applied.
                rollback();
            }
            catch (ConfigServiceException ex2){}
            // A failure inside rollback is discarded, and the caller sees only the original commit
            // failure.
            throw new ConfigServiceException("tcs-commit-failed", ex);
        }
    }

    /**
     * Rollback the current local transaction.  
     * The transaction is reset to empty, and the fetched elements
     * are reset to clean.
     * 
     * @throws ConfigServiceException if the roll back fails.
     */
    public synchronized void rollback() throws ConfigServiceException
    {
        // Holds only the last parent load failure; the loops keep going so every element is still
        // reset, and the error is thrown once at the end.
        Exception ex = null;
        synchronized(m_cs)
        {
            // unfetch the elements we have locally
            Object objs[] = m_localElements.toArray();
            // Locally fetched elements are simply unfetched and will be loaded from the parent
            // again on next access.
            for(int i = 0 ; i < objs.length ; i++)
            {
                ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                elementDeleted(configElement);
            }
            
            // unfetch the local elements who haven't been stored 
            objs = m_newElements.toArray();
            // New elements never existed on the parent, so they are dropped outright.
            for(int i = 0 ; i < objs.length ; i++)
            {
                ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                elementDeleted(configElement);
            }
            
            objs = m_modifiedElements.toArray();
            for(int i = 0 ; i < objs.length ; i++)
            {
                ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                
                ConfigElementImpl parentConfigElement = null;
                try
                {
                    // A failed load leaves parentConfigElement null, so the element falls into the
                    // delete branch below.
                    parentConfigElement = (ConfigElementImpl)m_cs.loadConfigElement(configElement.getName());
                }
                catch (ConfigServiceException e)
                {
                    ex = e;
                }
                // The local copy is reset to the parent's contents and marked refreshed, so its
                // pending edits are discarded.
                if(parentConfigElement != null)
                {
                    configElement.clear();
                    configElement.putAll(parentConfigElement);
                    elementRefreshed(configElement);
                }
                else
                {
                    elementDeleted(configElement);
                }
            }
            
            objs = m_unmodifiedElements.toArray();
            // Unmodified elements are re-synced the same way, picking up any changes the parent
            // made since they were fetched.
            for(int i = 0 ; i < objs.length ; i++)
            {
                ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                
                ConfigElementImpl parentConfigElement = null;
                try
                {
                    parentConfigElement = (ConfigElementImpl)m_cs.loadConfigElement(configElement.getName());
                }
                catch (ConfigServiceException e)
                {
                    ex = e;
                }
                
                if(parentConfigElement != null)
                {
                    configElement.clear();
                    configElement.putAll(parentConfigElement);
                    elementRefreshed(configElement);
                }
                else
                {
                    elementDeleted(configElement);
                }
            }
            
            // now run through the removed elements and reset them to fetched
            objs = m_removedElements.toArray();
            // Removed elements are put back into the cache first so the refresh or delete below
            // applies to a cached element.
            for(int i = 0 ; i < objs.length ; i++)
            {
                ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
                // reset it
                getElementCache().add(configElement.getName(), "", configElement);
    
                ConfigElementImpl parentConfigElement = null;
                try
                {
                    parentConfigElement = (ConfigElementImpl)m_cs.loadConfigElement(configElement.getName());
                }
                catch (ConfigServiceException e)
                {
                    ex = e;
                }
                
                // For example, if an element was removed here but still exists on the parent, it
                // returns as a refreshed copy of the parent's version; if the parent no longer has
                // it, it ends up deleted.
                if(parentConfigElement != null)
                {
                    configElement.clear();
                    configElement.putAll(parentConfigElement);
                    elementRefreshed(configElement);
                }
                else
                {
                    elementDeleted(configElement);
                }
            }
        }
        
        // reset the transaction
        m_txn = (DSTransaction)m_ds.createTransaction();
        // Done outside the parent lock; this runs whether or not a load failed, so the server is
        // always reset before any error is reported.
        m_createElements.clear();

        if(ex != null)
        {
            // Reported only after the full reset, so the caller gets an empty transaction even
            // when the rollback error is thrown.
            throw new ConfigServiceException("tcs-rollback-failed", ex);
        }
    }

    /**
     * {@inheritDoc}
     * Also flushes element list.
     */
    public void flush() throws ConfigServiceException
    {
        super.flush();
        // Flushed elements no longer need mapping to CreateElement actions, so the map is cleared
        // with them.
        m_createElements.clear();
    }

    /**
     * Notify the ConfigServer that the element
     * been created locally.
     * 
     * @param configElement
     *            the element
     * @throws ConfigServiceException
     *             if the element cannot be registered.
     */
    protected void elementCreated(ConfigElementImpl configElement) throws ConfigServiceException
    {
        // add it to the create element list
        super.elementCreated(configElement);
        // Keyed by directory element name; a second creation under the same name replaces the
        // earlier entry, so commit uses only the last one.
        m_createElements.put(configElement.getDirectoryElementName(), configElement);
    }
    
    // mirrors the parent element's state onto the local copy
    private void setState(short state, ConfigElementImpl configElement) throws ConfigServiceException
    {
        // Only states 2 to 5 are handled; for any other value the clone keeps whatever state it
        // was given when cloned.
        switch(state)
        {
            case 2:
                elementRefreshed(configElement);
                break;
            case 3:
                // A parent element in state 3 is copied with state 3 and joins the modified set,
                // so commit writes its contents back over the parent's copy.
                configElement.setState((short) 3);
                // mark it modified so we do store new version
                elementModified(configElement);
                break;
            case 4:
                // A parent element in state 4 is registered as removed locally, so rollback would
                // restore it and commit would mark it deleted.
                elementRemoved(configElement);
                break;
            case 5:
                elementDeleted(configElement);
                break;
        }
    }
}
