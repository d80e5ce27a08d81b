/*
 * Gives a nested transaction layered on a parent TxnConfigServer, sharing the parent's data store.
 * Loads first check this server's element cache, then read through to the parent and clone the
 * result into this server, copying the parent element's state onto the copy. commit, with this
 * server and the parent locked, validates the local elements, replays the recorded transaction
 * actions onto the parent, writes the local element contents into it, and then resets local
 * bookkeeping. rollback reloads local copies from the parent, and m_createElements keeps the
 * elements created here until commit, rollback or flush clears it.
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
 * Elements it hands out belong to this server, not the parent, so edits stay local until commit
 * copies them into m_cs.
 */
public class SubTxnConfigServer extends TxnConfigServer
{
    /**
     * Parent server: loads fall back to it and commit writes into it. Both commit and rollback
     * lock it after locking this server.
     */
    TxnConfigServer m_cs;
    /**
     * Elements created in this transaction, keyed by directory element name, so commit can find
     * the element behind each CreateElement action.
     */
    Map m_createElements = new HashMap();
    
   SubTxnConfigServer(TxnConfigServer cs) throws ConfigServiceException
    {
        // The parent's data store is passed to the superclass, so m_ds and the transactions made
        // from it in commit and rollback belong to the same store as the parent's.
        super(cs.m_ds);
        m_cs = cs;
    }
    
    public void close() throws ConfigServiceException
    {
        // The null check below makes the map cleanup run only once.
        super.close();
        
        if (m_createElements != null)
        {
            m_createElements.clear();
            m_createElements = null;
        }
    }
    
    public IConfigElement loadConfigElement(String elementName) throws ConfigServiceException
    {
        try
        {        
            // A local copy, once cached, wins over the parent, so repeated loads return the same
            // object with any uncommitted edits.
            ConfigElementImpl e = (ConfigElementImpl)getElementCache().lookup(elementName, "");
            
            if (e != null)
            {
                return e;
            }
            
            // Reaches here on a local cache miss. It reads through the parent, which may itself
            // look further up the chain.
            ConfigElementImpl parentElt = (ConfigElementImpl)m_cs.loadConfigElement(elementName);
            
            if (parentElt != null)
            {
                // The clone is owned by this server, and setState then marks it with the parent's
                // state, for example as modified or deleted, so pending parent changes carry over.
                e = (ConfigElementImpl)parentElt.clone(this, parentElt.getName());
                
                setState(parentElt.getState(), e);
            }
            
            // Null when neither the local cache nor the parent has the element.
            return e;
        }
        catch (ConfigServiceException e1)
        {
            // Failures from the cache lookup, the parent load or the clone are all rethrown
            // wrapped, with the element name as a message argument.
            throw new ConfigServiceException("cs-load-ce-failed", 
                    new Object[] {elementName}, e1);
        }
    }
    
    public IConfigElement loadLocalConfigElement(String elementName) throws ConfigServiceException
    {
        try
        {        
            ConfigElementImpl e = (ConfigElementImpl)getElementCache().lookup(elementName, "");
            
            if (e != null)
            {       
                return e;
            }
            
            // Same as loadConfigElement except that the parent is asked through
            // loadLocalConfigElement.
            ConfigElementImpl parentElt = (ConfigElementImpl)m_cs.loadLocalConfigElement(elementName);
            
            if (parentElt != null)
            {
                e = (ConfigElementImpl)parentElt.clone(this, parentElt.getName());
                
                setState(parentElt.getState(), e);
            }
            
            return e;
        }
        catch (ConfigServiceException e1)
        {
            throw new ConfigServiceException("cs-load-ce-failed", 
                    new Object[] {elementName}, e1);
        }
    }
    
    public Set loadConfigElements(Query query) throws ConfigServiceException
    {
        try 
        {
            // As in loadConfigElement, a parent result already in the local cache is returned as the
            // local copy, so local edits are reflected in the result. Others are cloned.
            Set elts = new HashSet();
            
            // The query always runs against the parent, so elements created only in this
            // transaction and not yet committed are not in the result.
            Set ces = m_cs.loadConfigElements(query);
    
            for (Iterator it = ces.iterator(); it.hasNext();)
            {
                ConfigElementImpl parentElt = (ConfigElementImpl)it.next();
                
                // Matches by name, so a parent element whose local copy was edited yields the
                // edited copy instead of a fresh clone.
                ConfigElementImpl e = (ConfigElementImpl)getElementCache().lookup(parentElt.getName(), "");
                if (e == null)
                {
                    e = (ConfigElementImpl)parentElt.clone(this, parentElt.getName());
                
                    setState(parentElt.getState(), e);
                }
                
                elts.add(e);
            }
            
            return elts;
        }
        catch (ConfigServiceException x)
        {
            throw new ConfigServiceException("cs-load-ces-failed", x);
        }
    }
    
    public synchronized void commit() throws ConfigServiceException
    {
        try 
        {
            // Lock order is this server, then the parent, the same as in rollback.
            synchronized(m_cs)
            {
                // validate all
                for (Iterator it = m_newElements.iterator(); it.hasNext();)
                {
                    ConfigElementImpl ce = (ConfigElementImpl)it.next();
                    // Every element is validated before any action touches the parent. If
                    // validateComplete throws, the commit stops with the parent unchanged and the
                    // catch block rolls back.
                    ce.validateComplete();
                }
        
                for (Iterator it = m_modifiedElements.iterator(); it.hasNext();)
                {
                    ConfigElementImpl ce = (ConfigElementImpl)it.next();
                    ce.validateComplete();
                }
        
                for (Iterator it = m_unmodifiedElements.iterator(); it.hasNext();)
                {
                    ConfigElementImpl ce = (ConfigElementImpl)it.next();
                    ce.validateComplete();
                }
                            
                // Replays the recorded actions onto the parent in recording order. Blob attach and
                // detach need no step of their own, because blobs are copied with the element
                // contents below.
                for (Iterator it = m_txn.getActions().iterator(); it.hasNext();)
                {
                    DSTransaction.Action a = (DSTransaction.Action)it.next();
                    if (a instanceof DSTransaction.AttachBlob)
                    {
                        // no-op
                    }
                    else if (a instanceof DSTransaction.CreateElement)
                    {
                        DSTransaction.CreateElement ce = (DSTransaction.CreateElement)a;
                        ConfigElementImpl tempElt = 
                            (ConfigElementImpl)m_createElements.get(ce.m_element.getIdentity().getName());
                        if (tempElt != null)
                        {
                            // The clone is made for m_cs. The blob and any changed meta attributes
                            // are copied over separately before the parent stores it.
                            ConfigElementImpl newElt = (ConfigElementImpl)tempElt.clone(m_cs, tempElt.getName()); 
                    
                            if (tempElt.m_blob != null)
                            {
                                newElt.setInputStream(tempElt.m_blob);
                            }
                            if (tempElt.isMetaAttributesModified())
                            {
                                newElt.setMetaAttributes(tempElt.getMetaAttributes());
                            }
                            m_cs.storeConfigElement(newElt);
                        }
                    }
                    else if (a instanceof DSTransaction.CreateFolder)
                    {
                        DSTransaction.CreateFolder cf = (DSTransaction.CreateFolder)a;
                        m_cs.createFolder(cf.m_folderName);
                    }
                    else if (a instanceof DSTransaction.DeleteElement)
                    {
                        DSTransaction.DeleteElement de = (DSTransaction.DeleteElement)a;
                        m_cs.removeConfigElement(de.m_elementName);
                    }
                    else if (a instanceof DSTransaction.DeleteFolder)
                    {
                        DSTransaction.DeleteFolder df = (DSTransaction.DeleteFolder)a;
                        m_cs.deleteFolder(df.m_folderName);
                    }
                    else if (a instanceof DSTransaction.DetachBlob)
                    {
                        // no-op
                    }
                    else if (a instanceof DSTransaction.Rename)
                    {
                        DSTransaction.Rename rn = (DSTransaction.Rename)a;

                        // The rename is done by renaming the parent's loaded element object. If
                        // the parent no longer has the old name, nothing is renamed.
                        ConfigElementImpl ce = (ConfigElementImpl)m_cs.loadConfigElement(rn.m_oldName);
                        if (ce != null)
                        {
                            ce.setName(rn.m_newName);
                        }
                    }
                    else if (a instanceof DSTransaction.SetAttributes)
                    {
                        DSTransaction.SetAttributes sa = (DSTransaction.SetAttributes)a;
                        m_cs.setMetaAttributes(sa.m_name, sa.m_attributes);
                    }
                    else if (a instanceof DSTransaction.UpdateElement)
                    {
                        // updates are executed below
                    }
                }
        
                // now write all changes 
                Object []meList = m_modifiedElements.toArray();
                // This runs after the action replay, so the parent lookups by name already see the
                // creates, deletes and renames.
                for (int i = 0; i < meList.length; i++)
                {
                    ConfigElementImpl me = (ConfigElementImpl)meList[i];
                    ConfigElementImpl ce = (ConfigElementImpl)m_cs.loadConfigElement(me.getName());
                    if (ce != null)
                    {
                        // An existing parent element is overwritten in place: cleared, then given
                        // every entry of the local copy.
                        ce.clear();
                        ce.putAll(me);
                    }
                    else
                    {
                        ce = (ConfigElementImpl)me.clone(m_cs, me.getName()); 
                            
                        if (me.m_blob != null)
                        {
                            ce.setInputStream(me.m_blob);
                        }
                        if (me.isMetaAttributesModified())
                        {
                            ce.setMetaAttributes(me.getMetaAttributes());
                        }
                        m_cs.storeConfigElement(ce);
                    }
                }
        
                // Unmodified elements are copied into the parent the same way as modified ones. In
                // the clone branch no storeConfigElement call follows.
                Object []ceList = m_unmodifiedElements.toArray();
                for (int i = 0; i < ceList.length; i++)
                {
                    ConfigElementImpl me = (ConfigElementImpl)ceList[i];
                    ConfigElementImpl ce = (ConfigElementImpl)m_cs.loadConfigElement(me.getName());
                    if (ce != null)
                    {
                        ce.clear();
                        ce.putAll(me);
                    }
                    else
                    {
                        ce = (ConfigElementImpl)me.clone(m_cs, me.getName()); 
                            
                        if (me.m_blob != null)
                        {
                            ce.setInputStream(me.m_blob);
                        }
                        if (me.isMetaAttributesModified())
                        {
                            ce.setMetaAttributes(me.getMetaAttributes());
                        }
                    }
                }
                
                // update super-class state
                Object []neList = m_newElements.toArray();
                // Local bookkeeping changes only after every parent write has succeeded, so an
                // earlier failure leaves the new, modified and removed sets intact for the
                // rollback in the catch block.
                for (int i = 0; i < neList.length; i++)
                {
                    ConfigElementImpl e = (ConfigElementImpl)neList[i];
                    elementStored(e);
                }
                
                meList = m_modifiedElements.toArray();
                for (int i = 0; i < meList.length; i++)
                {
                    ConfigElementImpl e = (ConfigElementImpl)meList[i];
                    elementStored(e);
                }
                
                Object []remList = m_removedElements.toArray();
                for (int i = 0; i < remList.length; i++)
                {
                    ConfigElementImpl e = (ConfigElementImpl)remList[i];
                    elementDeleted(e.getName());
                }
                
                // A fresh transaction from the shared store starts the next unit of work, so
                // actions already replayed are not replayed again.
                m_txn = (DSTransaction)m_ds.createTransaction();
                m_createElements.clear();
            }
        }
        catch (Exception e)
        {
            try
            {
                // An exception from rollback is dropped, so the caller always sees the commit
                // failure with its original cause.
                rollback();
            }
            catch (ConfigServiceException e1)
            {
            }
            
            throw new ConfigServiceException("tcs-commit-failed", e);
        }
    }
    
    public synchronized void rollback() throws ConfigServiceException
    {
        ConfigServiceException caught = null;
        
        // Lock order is the same as in commit. Rollback is also called from commit's catch block
        // while this server's lock is held, which works because monitors are reentrant.
        synchronized(m_cs)
        {
            // discard all locally created and new elements
            Object []neList = m_localElements.toArray();
            for (int i = 0; i < neList.length; i++)
            {
                ConfigElementImpl ce = (ConfigElementImpl)neList[i];
                elementDeleted(ce);
            }
            neList = m_newElements.toArray();
            for (int i = 0; i < neList.length; i++)
            {
                ConfigElementImpl ce = (ConfigElementImpl)neList[i];
                elementDeleted(ce);
            }
        
            // replace all new settings for modified elements with their restored counterparts
            Object []meList = m_modifiedElements.toArray();
            for (int i = 0; i < meList.length; i++)
            {
                ConfigElementImpl me = (ConfigElementImpl)meList[i];
                ConfigElementImpl ce = null;
                try
                {
                    // A failed parent load is recorded, and the loop goes on with ce null. That
                    // element is then dropped as if the parent had deleted it.
                    ce = (ConfigElementImpl)m_cs.loadConfigElement(me.getName());
                }
                catch (ConfigServiceException cse)
                {
                   caught = cse;
                }
                if (ce != null)
                {
                    // The local copy is refilled from the parent in place, so callers that hold
                    // this object see the restored values.
                    me.clear();
                    me.putAll(ce);
                    elementRefreshed(me);
                }
                else
                {
                    // element deleted in parent
                    elementDeleted(me);
                }
            }
            Object []unmodList = m_unmodifiedElements.toArray();
            for (int i = 0; i < unmodList.length; i++)
            {
                ConfigElementImpl me = (ConfigElementImpl)unmodList[i];
                ConfigElementImpl ce = null;
                try
                {
                    ce = (ConfigElementImpl)m_cs.loadConfigElement(me.getName());
                }
                catch (ConfigServiceException cse)
                {
                    caught = cse;
                }
                if (ce != null)
                {
                    me.clear();
                    me.putAll(ce);
                    elementRefreshed(me);
                }
                else
                {
                    // element deleted in parent
                    elementDeleted(me);
                }
            }
        
            // resurrect all removed elements
            Object []reList = m_removedElements.toArray();
            for (int i = 0; i < reList.length; i++)
            {
                ConfigElementImpl e = (ConfigElementImpl)reList[i];
                // Removed elements go back into the local cache before they are refreshed, so a
                // later load by name finds them again.
                getElementCache().add(e.getName(), "", e);
                
                ConfigElementImpl ce = null;
                try
                {
                    ce = (ConfigElementImpl)m_cs.loadConfigElement(e.getName());
                }
                catch (ConfigServiceException cse)
                {
                    caught = cse;
                }
                if (ce != null)
                {
                    e.clear();
                    e.putAll(ce);
                    elementRefreshed(e);
                }
                else
                {
                    // element deleted in parent
                    elementDeleted(e);
                }
            }
        }
        
        // The transaction and the created-element map are reset even when a parent load failed, so
        // no stale action outlives the rollback.
        m_txn = (DSTransaction)m_ds.createTransaction();
        m_createElements.clear();
        
        // Only the last failure is kept. For example, if two of three modified elements fail to
        // load, both are dropped locally, the third is refreshed, and the second failure is the
        // one thrown.
        if (caught != null) 
        {
            throw new ConfigServiceException("tcs-rollback-failed", caught);
        }
    }
    
    public void flush() throws ConfigServiceException
    {
        super.flush();
        
        // Created elements are forgotten along with whatever the superclass flush discards.
        m_createElements.clear();
    }
    
    protected void elementCreated(ConfigElementImpl elt) throws ConfigServiceException
    {
        super.elementCreated(elt);
        // Every element created through this server is recorded here, besides the superclass
        // bookkeeping, for commit to look up by name.
        m_createElements.put(elt.getDirectoryElementName(), elt);
    }
    
    // mirrors the parent element's state onto the local copy
    private void setState(short state, ConfigElementImpl e) throws ConfigServiceException
    {
        // Only the states listed get a callback. Any other state value leaves the copy as it came
        // from clone.
        switch(state)
        {
            case 2 :
                elementRefreshed(e);
                break;
            case 3 :
                // The copy's state is set to modified directly as well as through elementModified.
                e.setState(ConfigElementImpl.MODIFIED_STATE);
                elementModified(e);
                break;
            case 4 :
                elementRemoved(e);
                break;
            case 5 :
                elementDeleted(e);
                break;
            default :
                break;
        }
    }
}
