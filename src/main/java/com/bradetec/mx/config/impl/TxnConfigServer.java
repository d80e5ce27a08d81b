/*
 * Stages configuration changes against a directory service inside one DSTransaction and applies
 * them only when commit runs. Each ConfigElementImpl this server tracks sits in at most one of
 * five state lists (local, new, unmodified, modified, removed). The element* callbacks move it
 * between those lists and queue the matching create, update, rename, delete or set-attributes
 * actions on the current transaction. Queries merge the remote directory result with matches from
 * the local element cache, so uncommitted elements are visible. Commit rebuilds the queued create
 * actions from each new element's final content, appends updates for modified elements, reorders
 * prototype-instance updates, executes the transaction and starts a fresh one; rollback and flush
 * drop local state and also start a fresh transaction.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.NotEqualExpression;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Writes are deferred here: folder, element, rename and meta-attribute operations only append
 * actions to m_txn, and nothing reaches the directory until commit executes the transaction. close
 * releases the lists and the transaction.
 */
public class TxnConfigServer extends ConfigServer
{
    // Cache lists.
    protected List m_localElements     = new ArrayList();
    /**
     * Elements whose CreateElement action is already queued in m_txn (NEW_STATE); commit replaces
     * each of those actions with the element's final content. m_localElements above holds elements
     * built in memory but not yet stored, which have no action queued.
     */
    protected List m_newElements       = new ArrayList();
    /**
     * Elements loaded, refreshed or committed with no pending change (UNMODIFIED_STATE); rollback
     * refreshes them and flush drops them.
     */
    protected List m_unmodifiedElements = new ArrayList();
    /**
     * Elements changed since load (MODIFIED_STATE); at commit addToTxn turns each one into an
     * UpdateElement or AttachBlob action.
     */
    protected List m_modifiedElements  = new ArrayList();
    /**
     * Elements marked for deletion (REMOVED_STATE) whose DeleteElement action is queued; they
     * leave the cache at once, and rollback puts them back before refreshing them.
     */
    protected List m_removedElements   = new ArrayList();

    /**
     * Current unit of work; it is replaced by a new transaction after each successful commit and
     * after each rollback and flush, so actions never carry over between units.
     */
    protected DSTransaction m_txn = null;

    /**
     * The main constructor for all TxnConfigServers
     * @param ds the Directory Service connection
     */
    public TxnConfigServer(IDirectoryFileSystemService ds) throws ConfigServiceException
    {
        super(ds, true, false);
        // The first transaction is opened here so that every write method can append to m_txn
        // straight away.
        m_txn = (DSTransaction)m_ds.createTransaction();
    }


    public void close()
        throws ConfigServiceException
    {
        // The parent is closed first. Then each list is emptied and dropped, and the queued
        // actions are cleared without being executed, so uncommitted work is discarded.
        super.close();

        if (m_localElements != null)
        {
            m_localElements.clear();
            m_localElements = null;
        }
        if (m_newElements != null)
        {
            m_newElements.clear();
            m_newElements = null;
        }
        if (m_unmodifiedElements != null)
        {
            m_unmodifiedElements.clear();
            m_unmodifiedElements = null;
        }
        if (m_modifiedElements != null)
        {
            m_modifiedElements.clear();
            m_modifiedElements = null;
        }
        if (m_removedElements != null)
        {
            m_removedElements.clear();
            m_removedElements = null;
        }
        if (m_txn != null)
        {
            if (m_txn.getActions() != null)
            {
                m_txn.getActions().clear();
            }
            m_txn = null;
        }
    }

    
    public boolean isTransacted()
    {
        return true;
    }
    
    
    public boolean isWriteable()
    {
        return true;
    }
    

    ////////////////////////////////
    // CONFIG QUERY RELATED
    ////////////////////////////////
    

    private Set loadLocalConfigElements(Query query)
        throws ConfigServiceException
    {
        // The element cache holds loaded and locally created elements, including ones not yet
        // committed, so scanning it finds results the directory cannot return yet; the from clause
        // picks candidates and the where clause filters them.
        Set cacheList   = m_elementCache.getObjects();
        Set elementSet  = new HashSet();
        From from       = query.getFrom();
        Where where     = query.getWhere();
        // A HashSet, so an element reached twice still counts once.
        Set candidateList = new HashSet();
        
        // Walk local cache of config beans and collect type candidates
        if (from instanceof FromFolder)
        {
            String path = ((FromFolder)from).getFolderName();
            // The trailing slash lets startsWith match only children: folder "/a" becomes "/a/",
            // so "/a/b" matches but "/ab" and "/a" itself do not.
            if (!path.endsWith("/"))
                path += "/";

            // build list of elements within the specified folder (not subdirs)
            for (Iterator i = cacheList.iterator(); i.hasNext(); )
            {
                IConfigElement element = (IConfigElement)i.next();
                // The remainder after the prefix must contain no slash, so only direct children
                // qualify: with "/a/", "/a/b" is kept and "/a/b/c" (remainder "b/c") is skipped.
                if (element.getName().startsWith(path)
                    && element.getName().substring(path.length()).indexOf('/') == -1)
                {
                    candidateList.add(element);
                }
            }
        }
        else if (from instanceof FromElementType)
        {
            String type = ((FromElementType)from).getType();

            // build list of instances of that type
            for (Iterator i = cacheList.iterator(); i.hasNext(); )
            {
                // assumes local config element is both the element & bean
                IConfigElement elem = (IConfigElement)i.next();
                // Only cached objects that are also IConfigBean carry a config type, so a plain
                // element never matches a type query.
                if (elem instanceof IConfigBean && 
                    ((IConfigBean)elem).getConfigType().getName().equals(type))
                {
                    candidateList.add(elem);
                }
            }
        }
        else
        {
            // Any other From kind is rejected with an exception instead of yielding an empty set.
            throw new ConfigServiceException("TxnConfigServer doesn't support the '" + 
                from.getClass().getName() + "' query construct"
            );
        }

        // filter candidates using simple logical expressions
        for (Iterator it = candidateList.iterator(); it.hasNext(); )
        {
            IConfigElement candidate = (IConfigElement)it.next();
            // Each candidate is tested against the whole AND chain of the where clause.
            if (isLocalWhere(candidate, where))
            {
                debugPrintln("Local Query Matched = " + candidate.getName());
                elementSet.add(candidate);
            }
                
        }

        return elementSet;
    }
    
    
    /**
     * Treats the where clause as a conjunction. Every EqualExpression must hold, and every
     * NotEqualExpression must hold in negated form, and evaluation stops at the first failure. Any
     * other expression kind throws ConfigServiceException.
     */
    private boolean isLocalWhere(IConfigElement candidate, Where where)
        throws ConfigServiceException
    {
        // are we dealing with a missing or blank where clause?
        boolean matched = false;

        if (where != null)
        {
            matched = true;
            // The chain holds only top-level AND terms; each one is checked in order.
            BooleanExpression be[] = where.getAndChain();
            for (int i = 0; i < be.length; i++)
            {
                if (be[i] instanceof EqualExpression)
                {
                    EqualExpression eq = (EqualExpression)be[i];
                    if (!evaluateEqualExpression(eq, candidate, false))
                    {
                        matched = false;
                        break;
                    }
                }
                else if (be[i] instanceof NotEqualExpression)
                {
                    // Handled by the same comparison routine with negate set to true.
                    EqualExpression eq = (EqualExpression)be[i];
                    if (!evaluateEqualExpression(eq, candidate, true))
                    {
                        matched = false;
                        break;
                    }
                }
                else
                {
                    throw new ConfigServiceException("TxnConfigServer doesn't " +
                        "support the '" + where.getClass().getName() + 
                        "' query construct"
                    );
                }
            }
        }
        
        return matched;      
    }


    /**
     * Reads the candidate attribute at the path named by the first operand and compares it with
     * the second operand. A missing attribute, a different runtime class or an array value gives
     * false whether or not negate is set, so a not-equal test never matches an element that lacks
     * the attribute. Example: attribute Integer 5 against operand Integer 5 gives true, or false
     * when negated. Against String "5" it gives false in both cases.
     */
    protected boolean evaluateEqualExpression(EqualExpression eq, 
                                              IConfigElement candidate, 
                                              boolean negate)
    {
        IConfigPath path    = ConfigFactory.createConfigPath(eq.getFirstOperand().toString());
        Object compareWith  = eq.getSecondOperand();
        Object toCompare    = candidate.getAttribute(path);

        if (toCompare == null)
            return false;

        // An exact class match is required, not assignability, so an Integer attribute never
        // equals a Long operand with the same value.
        if (toCompare.getClass() != compareWith.getClass())
            return false;

        if (toCompare.getClass().isArray())
            return false;

        debugPrintln("Local Query Compare '"+candidate.getName()+"', path=" +
            path + ", " + compareWith  + " = " + toCompare);

        boolean matched = toCompare.equals(compareWith);

        // The only true outcomes are matched-and-not-negated and unmatched-and-negated.
        if (!negate && !matched) return false;
        if (negate && matched) return false;
        return true;
    }


    /**
     * Unions the directory result with local cache matches so that a query sees staged elements;
     * synchronized like commit, rollback and flush, so it does not interleave with them on the
     * same instance.
     */
    public synchronized Set loadConfigElements(Query query)
        throws ConfigServiceException
    {
        // Remote query.
        Set elementSet = null;
        try
        {
            // Any remote failure is logged and replaced by an empty set, so a folder or type known
            // only locally still yields its staged elements instead of an error.
            elementSet = super.loadConfigElements(query);
        } catch (Exception e)
        {
            // fall through, many queries will fail if elements not found
            debugPrintln("loadConfigElements failed on remote query: " + e.getMessage());
            elementSet = new HashSet();
        }

        // Local query
        Set localElementSet = loadLocalConfigElements(query);
        // Add elements to set.
        elementSet.addAll(localElementSet);

        // A staged element equal to a remote one collapses into a single entry; otherwise both are
        // present.
        return elementSet;
    }


    ////////////////////////////////
    // LIST RELATED
    ////////////////////////////////
    

    public Set listConfigElements(Query query)
        throws ConfigServiceException
    {
        // Remote query.
        Set elementSet = null;
        try
        {
            // Same fallback as loadConfigElements: a failed remote listing becomes an empty set
            // before the local names are added.
            elementSet = super.listConfigElements(query);
        } catch (Exception e)
        {
            // fall through, many queries will fail if elements not found
            debugPrintln("listConfigElements failed on remote query: " + e.getMessage());
            elementSet = new HashSet();
        }

        // Local query
        Set localElementSet = loadLocalConfigElements(query);
        // Add elements to set.
        for (Iterator i = localElementSet.iterator(); i.hasNext(); )
        {
            IConfigElement element = (IConfigElement)i.next();
            // Local matches contribute only their names, not the element objects found in the
            // cache.
            elementSet.add(element.getName());
        }

        return elementSet;
    }


    //////////////////////////////////
    // PATH / CREATE RELATED
    /////////////////////////////////
    

    public void createPath(String path)
        throws ConfigServiceException
    {
        // With strict defaulting to false, the final folder is queued with existingOk false, while
        // intermediate folders always get true.
        createFolder(path, null, true, false);
    }


    public void createPath(String path, boolean strict)
        throws ConfigServiceException
    {
        // strict is passed straight through and becomes the final folder's existingOk value.
        createFolder(path, null, true, strict);
    }


    public void createFolder(String folderName)
        throws ConfigServiceException
    {
        // Passes strict true, so the target folder is queued with existingOk true, the same as its
        // parents.
        createFolder(folderName, null, true, true);
    }


    public void createFolder(String path, Map meta, boolean recursive)
        throws ConfigServiceException
    {
        // Forwards with strict true, so the last folder also gets existingOk true.
        createFolder(path, meta, recursive, true);
    }

    
    /**
     * Queues one CreateFolder action per path prefix, building the prefix as it goes, and then
     * optionally a SetAttributes action for the full path. Nothing is created until commit.
     * Example: "/a/b" with recursive true and strict false queues "/a" with existingOk true and
     * "/a/b" with existingOk false. With recursive false, only "/a/b" is considered.
     */
    protected void createFolder(String path, Map meta, boolean recursive, 
                                boolean strict)
        throws ConfigServiceException
    {
        // implementation creates folders by adding them to the txn action list
        // the actual folders wont be created until the txn is finalized
        if (path.charAt(0) != '/')
        {
            throw new ConfigServiceException("cs-create-path-invalid-path", new Object[] { path });
        }

        try
        {
            // Walk through each folder specification in the path.
            StringTokenizer st = new StringTokenizer(path, String.valueOf('/'));
            StringBuffer folderPath = new StringBuffer();
            while (st.hasMoreTokens())
            {            
                folderPath.append('/');
                folderPath.append(st.nextToken());

                // Intermediate folders are always flagged true; only the last one uses 'strict'.
                boolean existingOk = st.hasMoreTokens() ? true : strict;

                // add nested child to transaction only if it needs to be
                if (!recursive && st.hasMoreTokens()) continue;
                String childPath = folderPath.toString();
                // Checks the actions already queued so that a folder already set to be created is
                // not queued again when existingOk is true; see isCreateFolderAllowed.
                if (isCreateFolderAllowed(m_txn, childPath, existingOk))
                {
                    m_txn.addCreateFolder(childPath, existingOk);
                }
            }

            // Set meta-data.
            if (meta != null && !meta.isEmpty())
            {
                // The attributes are queued after the create actions, so they target a folder that
                // the transaction creates first; an empty map queues nothing.
                setMetaAttributes(path, meta);
            }

        } catch (NoSuchElementException badPath)
        {
            // A tokenizer NoSuchElementException is wrapped, with the path as the message
            // argument.
            throw new ConfigServiceException("cs-create-path-failed", 
                new Object[] { path }, badPath
            );
        }
    }


    ////////////////////////////////
    // DELETE RELATED
    ////////////////////////////////



    public void deleteFolder(String folderName)
        throws ConfigServiceException
    {
        // Only queues the delete; cached elements under the folder are not touched. A later create
        // of the same path is allowed again, because isCreateFolderAllowed treats a queued
        // DeleteFolder as freeing it.
        m_txn.addDeleteFolder(folderName);
    }


    ////////////////////////////////
    // STORE RELATED
    ////////////////////////////////


    public void storeConfigElement(IConfigElement configElement)
        throws ConfigServiceException
    {
        // Only elements owned by this server may be stored, and the check runs before any state
        // change, so a foreign element leaves the transaction untouched.
        if (((ConfigElementImpl)configElement).m_configServer != this)
        {
            throw new ConfigServiceException("cs-store-ces-wrong-cs", 
                new Object[] { configElement.getName() });                
        }

        // handle element stored outside transaction (inserting instances)
        ConfigElementImpl main = (ConfigElementImpl)configElement;
        // Only LOCAL_STATE elements are queued as creates here. Elements that are already new or
        // modified need no action now, because commit picks them up from their lists.
        if (main.getState() == ConfigElementImpl.LOCAL_STATE) // local
        {
            elementAddedToTxn(main);
        }
        Set subElements = main.getSubElements();
        // Sub-elements are checked one by one, so a locally built child of an existing element is
        // queued even when the parent itself is not local.
        for (Iterator i = subElements.iterator(); i.hasNext(); )
        {
            ConfigElementImpl element = (ConfigElementImpl)i.next();
            if (element.getState() == ConfigElementImpl.LOCAL_STATE) // local
            {
                elementAddedToTxn(element);
            }
        }               
    }


    /**
     * Finds the first queued CreateElement or AttachBlob action whose element name equals
     * instanceName and replaces it in place with a fresh action built from de. Its position is
     * kept, so its order relative to folder and rename actions is unchanged. A blob makes the new
     * action an AttachBlob, otherwise it is a CreateElement. Given meta-attributes add a
     * SetAttributes action. With no matching action the method throws.
     */
    void insertCreateElement(String instanceName,
                             IDirElement de,
                             Map meta,
                             InputStream blob,
                             boolean isPrototypeInstance)
        throws ConfigServiceException
    {
        try
        {
            // scan txn for CreateElement action with instance name ...
            ArrayList actions = m_txn.getActions();
            for (int i = 0; i < actions.size(); i++)
            {
                DSTransaction.Action a = (DSTransaction.Action)actions.get(i);
                // A match on either action kind counts, so an element queued with a blob can be
                // replaced by a plain create and the reverse.
                if (((a instanceof DSTransaction.CreateElement)
                        && (((DSTransaction.CreateElement)a).m_element.getIdentity().getName().equals(instanceName)))
                    || ((a instanceof DSTransaction.AttachBlob)
                        && (((DSTransaction.AttachBlob)a).m_element.getIdentity().getName().equals(instanceName))))
                {
                    // ... and replace it on the fly
                    DSTransaction.Action newAction = null;
                    if (blob != null)
                        newAction = m_txn.createAttachBlob(de, blob);
                    else
                        newAction = m_txn.createCreateElement(de);
                    // Setting the list slot directly replaces the action at index i without
                    // shifting any other action.
                    actions.set(i, newAction);

                    // Update meta-attributes if any.
                    if (meta != null)
                    {
                        meta = Util.combineToolMetaAttributes(meta);
                        // The SetAttributes action is appended at the end, not placed beside the
                        // replaced action, so it follows everything already queued.
                        m_txn.addSetAttributes(de.getIdentity().getName(), Util.mapToHashMap(meta));
                    }
                    return;
                }
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("tcs-insert-create-element-failed", e);
        }
        // Reached only when the scan found no matching action; errors during a replacement are
        // wrapped separately above.
        throw new ConfigServiceException("tcs-insert-create-element-failed");
    }


    /**
     * Stores every element first and only then applies the removals, so any create actions queued
     * by the stores come before the delete actions. removeNameArray may be null.
     */
    public void storeConfigElements(IConfigElement[] configElementArray, String[] removeNameArray)
        throws ConfigServiceException
    {
        for (int i = 0; i < configElementArray.length; i++)
        {
            ConfigElementImpl main = (ConfigElementImpl)configElementArray[i];
            // Add top element to effected elements.
            storeConfigElement(main);
        }

        if (removeNameArray != null)
        {
            for (int i = 0; i < removeNameArray.length; i++)
            {
                // Remove elements.
                removeConfigElement(removeNameArray[i]);
            }
        }
    }


    ////////////////////////////////
    // REMOVE RELATED
    ////////////////////////////////


    // remove by name
    public void removeConfigElement(String name)
        throws ConfigServiceException
    {
        // Delegates to elementRemoved(String), which queues the delete even when the name is not
        // cached.
        elementRemoved(name);
    }


    // remove array of elements
    public void removeConfigElements(String[] configElementNames)
        throws ConfigServiceException
    {
        // Each name becomes a separate DeleteElement action, queued in array order.
        for (int i = 0; i < configElementNames.length; i++)
            elementRemoved(configElementNames[i]);
    }


    ////////////////////////////////
    // RENAME RELATED
    ////////////////////////////////


    public void rename(String oldName, String newName)
        throws ConfigServiceException
    {
        // if its in the local list already, just update the name
        ConfigElementImpl ces = (ConfigElementImpl)getElementCache().lookup(oldName, "");
        // A cached element is renamed only through its own setName, and no Rename action is queued
        // here for it.
        if (ces != null)
        {
            ces.setName(newName);
        }
        else
        {
            // For a name not in the cache, the Rename is queued directly and renameCacheElements
            // is called with the same old and new names.
            m_txn.addRename(oldName, newName);
            renameCacheElements(oldName, newName);
        }
    }


    ////////////////////////////////
    // META RELATED
    ////////////////////////////////


    public void setMetaAttributes(String name, Map metaAttributes)
        throws ConfigServiceException
    {
        // A null map is rejected with the element name in the message.
        if (metaAttributes == null)
        {
            throw new ConfigServiceException("tcs-set-meta-attrs-is-null", new Object[]{name});
        }

        Map metaAttributes2 = Util.combineToolMetaAttributes(metaAttributes);
        // Attributes are queued, not written, and take effect only when the transaction commits;
        // the combined map is converted to a HashMap for the action.
        m_txn.addSetAttributes(name, Util.mapToHashMap(metaAttributes2));
    }


    ////////////////////////////////
    // TXN RELATED
    ////////////////////////////////


    public synchronized void commit() 
        throws ConfigServiceException
    {
        // The steps run in a fixed order. Create actions for new elements are rebuilt, updates for
        // modified elements are appended, prototype-instance updates are reordered, and the
        // transaction is executed. Only after that are the state lists advanced. A failure at any
        // step rolls back local state and throws tcs-commit-failed wrapping the cause.
        printLists();

        try
        {
            // process new element updates
            ConfigElementImpl element = null;
            InputStream blob = null;
            Iterator it = m_newElements.iterator(); 
            while (it.hasNext())
            {
                element = (ConfigElementImpl)it.next();
                element.validateComplete();

                // determine if this is an element with blob
                if (element.m_blob != null)
                    blob = element.m_blob;
                else
                    blob = null;

                // make sure the txn has the correct element
                IDirElement de = (IDirElement)element.doneUpdate();

                // update meta-attributes if any
                Map meta = null;
                // Meta-attributes travel only when changed; a null map tells insertCreateElement
                // to queue no SetAttributes action.
                if (element.isMetaAttributesModified())
                {
                    meta = element.getMetaAttributes();
                }

                boolean isPrototypeInstance = element.isPrototypeInstance();

                // replace the element's create action in the txn
                insertCreateElement(de.getIdentity().getName(), 
                    de, meta, blob, isPrototypeInstance);
            }

            // process modified element updates
            it = m_modifiedElements.iterator(); 
            while (it.hasNext())
            {
                element = (ConfigElementImpl)it.next();
                // Modified elements are appended after all create replacements, so their updates
                // follow everything queued earlier.
                addToTxn(element);
            }
            // adjustOrdering drains the action list of m_txn into a new transaction, so from here
            // m_txn is empty and txn is the one that executes.
            DSTransaction txn = adjustOrdering(m_txn);

            debugTxn(txn);
            // The only point where the directory is written. If it throws, the lists are not
            // advanced and the catch block rolls back.
            m_ds.executeTransaction(txn);

            // move committed elements to their new states
            Object[] elements = null;
            // toArray snapshots are needed because elementStored and elementDeleted remove entries
            // from these same lists while the loop runs.
            elements = m_newElements.toArray();
            for (int i = 0; i < elements.length; i++)
                elementStored((ConfigElementImpl)elements[i]);
            elements = m_modifiedElements.toArray();
            for (int i = 0; i < elements.length; i++)
                elementStored((ConfigElementImpl)elements[i]);
            elements = m_removedElements.toArray();
            for (int i = 0; i < elements.length; i++)
                elementDeleted((ConfigElementImpl)elements[i]);

            // start new txn
            m_txn = (DSTransaction)m_ds.createTransaction();
        }
        catch (Exception e)
        {
            try
            {
                // Any rollback error is dropped so that the caller sees the original commit
                // failure as the cause.
                rollback();
            } catch (ConfigServiceException e2) {}
            throw new ConfigServiceException("tcs-commit-failed", e);
        }
    }


    /**
     * Turns one modified element into actions: AttachBlob when it carries a blob, otherwise
     * UpdateElement with the delta from doneUpdate. A SetAttributes action follows if its
     * meta-attributes changed. The actions are appended in that order.
     */
    private void addToTxn(ConfigElementImpl element) throws 
        ConfigServiceException, IOException
    {
        element.validateComplete();
        IDeltaDirElement de = (IDeltaDirElement)element.doneUpdate();

        // determine if this is an element with blob
        if (element.m_blob != null)
            m_txn.addAttachBlob(de, element.m_blob);
        else
            m_txn.addUpdateElement(de, true);

        if (element.isMetaAttributesModified())
        {
            Map meta = element.getMetaAttributes();
            meta = Util.combineToolMetaAttributes(meta);
            m_txn.addSetAttributes(
                element.getName(),
                Util.mapToHashMap(meta)
            );
        }        
    }


    /**
     * Drops local work without touching the directory. Local and new elements are deleted from
     * tracking because they were never stored. Modified, unmodified and removed elements are
     * refreshed, and removed ones are put back into the cache first. A refresh failure does not
     * stop the loops; only the last one is rethrown, after the new transaction is in place.
     */
    public synchronized void rollback() 
        throws ConfigServiceException
    {
        Exception pending = null;

        // remove everything from local storage
        Object[] elements = m_localElements.toArray();
        // A snapshot again, because elementDeleted edits the list being walked.
        for (int i = 0; i < elements.length; i++)
            elementDeleted((ConfigElementImpl)elements[i]);

        // remove all new items from storage
        elements = m_newElements.toArray();
        for (int i = 0; i < elements.length; i++)
            elementDeleted((ConfigElementImpl)elements[i]);

        // refresh all modified elements
        elements = m_modifiedElements.toArray();
        // Each refresh is guarded on its own so that one failing element does not leave the rest
        // stale.
        for (int i = 0; i < elements.length; i++)
            try { ((ConfigElementImpl)elements[i]).refresh(); } 
        catch (Exception abort) { pending = abort; }

        // refresh all unmodified elements
        elements = m_unmodifiedElements.toArray();
        for (int i = 0; i < elements.length; i++)
            try { ((ConfigElementImpl)elements[i]).refresh(); } 
        catch (Exception abort) { pending = abort; }

        // put removed elements back into the cache and refresh them
        elements = m_removedElements.toArray();
        ConfigElementImpl ces;
        for (int i = 0; i < elements.length; i++)
        {
            ces = (ConfigElementImpl)elements[i];
            
            // elements must be in an active state for refresh
            getElementCache().add(ces.getName(), "", ces);

            try { ces.refresh(); }
            catch (Exception abort) { pending = abort; }
        }

        // A fresh transaction replaces m_txn even when some refresh failed, so the queued actions
        // are always discarded.
        m_txn = (DSTransaction)m_ds.createTransaction();

        // throw the last exception from any refresh
        if (pending != null)
            throw new ConfigServiceException("tcs-rollback-failed", pending);
    }


    /**
     * Stops tracking every element: each one leaves its list and the cache and is set to
     * DELETED_STATE, and the queued actions go with the old transaction. Unlike rollback, nothing
     * is refreshed and nothing is thrown.
     */
    public synchronized void flush() 
        throws ConfigServiceException
    {
        // mark everything in the effected list as deleted
        Object[] elements = m_localElements.toArray();
        for (int i = 0; i < elements.length; i++)
            elementDeleted((ConfigElementImpl)elements[i]);
        elements = m_newElements.toArray();
        for (int i = 0; i < elements.length; i++)
            elementDeleted((ConfigElementImpl)elements[i]);
        elements = m_modifiedElements.toArray();
        for (int i = 0; i < elements.length; i++)
            elementDeleted((ConfigElementImpl)elements[i]);
        elements = m_unmodifiedElements.toArray();
        for (int i = 0; i < elements.length; i++)
            elementDeleted((ConfigElementImpl)elements[i]);
        elements = m_removedElements.toArray();
        for (int i = 0; i < elements.length; i++)
            elementDeleted((ConfigElementImpl)elements[i]);

        m_txn = (DSTransaction)m_ds.createTransaction();
    }


    public IConfigServer subtransaction() 
        throws ConfigServiceException
    {
        // The sub-transaction is built around this server instance.
        return new SubTxnConfigServer(this);
    }


    ////////////////////////////////
    // MOVE ELEMENTS BETWEEN LISTS
    ////////////////////////////////
    

    protected void elementCreated(ConfigElementImpl element)
        throws ConfigServiceException
    {
        // Elements built in memory become visible to cache lookups and local queries at once, but
        // no action is queued until storeConfigElement moves them to the new list.
        getElementCache().add(element.getName(), "", element);        
        element.setDirectoryElementName(element.getName());

        // Clearing every list first keeps each element in exactly one list, whichever state it
        // came from.
        removeElementFromLists(element);        
        m_localElements.add(element);
        element.setState(ConfigElementImpl.LOCAL_STATE); // local
    }


    protected void elementAddedToTxn(ConfigElementImpl element)
        throws ConfigServiceException
    {
        element.setDirectoryElementName(element.getName());
        // The create action captures the element's content at this moment; commit later rebuilds
        // it through insertCreateElement, so edits made after storing still reach the directory.
        m_txn.addCreateElement((IDirElement)element.doneUpdate());

        removeElementFromLists(element);
        m_newElements.add(element);
        element.setState(ConfigElementImpl.NEW_STATE); // new
    }



    protected void elementLoaded(ConfigElementImpl element)
        throws ConfigServiceException
    {
        // Cached under the element name with an empty second key, the same key form used by every
        // lookup in this class.
        getElementCache().add(element.getName(), "", element);

        removeElementFromLists(element);
        m_unmodifiedElements.add(element);

        // propagate dir element name down
        element.setDirectoryElementName(element.getName());
        element.setState(ConfigElementImpl.UNMODIFIED_STATE); // loaded
    }


    /**
     * commit calls this for new and modified elements once the transaction has executed.
     */
    protected void elementStored(ConfigElementImpl element)
        throws ConfigServiceException
    {
        removeElementFromLists(element);
        element.setState(ConfigElementImpl.UNMODIFIED_STATE); // loaded

        // propagate new dir element name down
        element.setDirectoryElementName(element.getName());

        m_unmodifiedElements.add(element);
    }


    protected void elementRefreshed(ConfigElementImpl element)
        throws ConfigServiceException
    {
        // Unlike elementLoaded, neither the cache nor the directory element name is changed here.
        removeElementFromLists(element);
        element.setState(ConfigElementImpl.UNMODIFIED_STATE); // loaded
        m_unmodifiedElements.add(element);
    }


    protected void elementModified(ConfigElementImpl element)
        throws ConfigServiceException
    {
        // Elements reporting isNew keep their current state and no update is planned for them;
        // while in the new list, their content is picked up at commit instead.
        if (element.isNew()) return;

        removeElementFromLists(element);

        element.setState(ConfigElementImpl.MODIFIED_STATE); // modified
        m_modifiedElements.add(element);
    }


    protected void elementRenamed(String oldName, String newName, ConfigElementImpl element)
        throws ConfigServiceException
    {
        try
        {
            // Fix the element cache
            getElementCache().add(newName, "", element);
            // Adding under newName before removing oldName keeps the element in the cache
            // throughout the swap.
            getElementCache().remove(oldName, "");

            if (!element.isNew())
            {
                removeElementFromLists(element);
                // An existing element becomes modified so that commit sends its update, and the
                // Rename is queued now, ahead of that update.
                element.setState(ConfigElementImpl.MODIFIED_STATE); // modified
                m_modifiedElements.add(element);
                m_txn.addRename(oldName, newName);
            }
            else
            {
                // a new element already added to the transaction
                // gets the rename command too
                if (element.getState() == ConfigElementImpl.NEW_STATE) // new
                {
                    m_txn.addRename(oldName, newName);
                }
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("tcs-element-renamed-failed", e);
        }
    }


    /**
     * Takes the element out of the cache at once, so lookups and local queries stop returning it,
     * while the directory delete waits for commit.
     */
    protected void elementRemoved(ConfigElementImpl element)
        throws ConfigServiceException
    {
        removeElementFromLists(element);
        getElementCache().remove(element.getName(), "");

        element.setState(ConfigElementImpl.REMOVED_STATE); // removed
        m_removedElements.add(element);

        m_txn.addDeleteElement(element.getName());
    }


    /**
     * Same as the element overload, but the DeleteElement action is queued even when nothing is
     * cached under the name, so an element that was never loaded can still be deleted.
     */
    protected void elementRemoved(String name)
        throws ConfigServiceException
    {
        ConfigElementImpl element = 
            (ConfigElementImpl)getElementCache().lookup(name, "");
        if (element != null)
        {
            removeElementFromLists(element);
            getElementCache().remove(name, "");

            element.setState(ConfigElementImpl.REMOVED_STATE); // removed
            m_removedElements.add(element);
        }

        m_txn.addDeleteElement(name);
    }


    /**
     * Unlike elementRemoved, queues no action: the element only stops being tracked and is marked
     * DELETED_STATE, and an unknown name is ignored.
     */
    protected void elementDeleted(String name)
        throws ConfigServiceException
    {
        ConfigElementImpl de = (ConfigElementImpl)getElementCache().lookup(name, "");
        if (de != null)
        {
            removeElementFromLists(de);
            getElementCache().remove(name, "");
            de.setState(ConfigElementImpl.DELETED_STATE); // closed
        }
    }


    /**
     * commit, rollback and flush use this to stop tracking an element without adding any directory
     * action.
     */
    protected void elementDeleted(ConfigElementImpl toRemove)
        throws ConfigServiceException
    {
        removeElementFromLists(toRemove);
        getElementCache().remove(toRemove.getName(), "");
        toRemove.setState(ConfigElementImpl.DELETED_STATE); // closed
    }


    /**
     * Each add in this class runs after this method, so an element appears at most once in all the
     * lists together, and one remove per list is enough.
     */
    void removeElementFromLists(ConfigElementImpl toRemove)
    {
        // remove 'toRemove' from whatever list its currently in
        m_localElements.remove(toRemove);
        m_newElements.remove(toRemove);
        m_modifiedElements.remove(toRemove);
        m_unmodifiedElements.remove(toRemove);
        m_removedElements.remove(toRemove);
    }


    //////////////////////////////
    // DEBUG / INTERNAL UTIL
    //////////////////////////////


    private void debugTxn(DSTransaction txn)
    {
        // With DEBUG off this returns at once, so the action walk costs nothing.
        if (!DEBUG) return;        

        List actions = txn.getActions();
        for (int i = 0; i < actions.size(); i++)
        {
            DSTransaction.Action action = (DSTransaction.Action)actions.get(i);
            System.err.println(getActionString(action));
        }
    }


    /**
     * Decides from the queued actions whether a CreateFolder for folder may be added, scanning
     * from the newest action back so the latest relevant action decides. A DeleteFolder of the
     * path, or a Rename away from it, allows the create. A CreateFolder of it, or a Rename onto
     * it, allows another only when strict is false. No relevant action allows the create. Example:
     * [CreateFolder /a, DeleteFolder /a] with strict true finds the delete first and returns true.
     */
    private boolean isCreateFolderAllowed(DSTransaction txn, String folder, boolean strict)
    {
        List actions = txn.getActions();
        for (int i = actions.size() - 1; i >= 0; i--)
        {
            DSTransaction.Action a = (DSTransaction.Action)actions.get(i);
            if (a instanceof DSTransaction.DeleteFolder)
            {
                if (((DSTransaction.DeleteFolder)a).m_folderName.equals(folder))
                    return true;
            }
            else if (a instanceof DSTransaction.CreateFolder)
            {
                if (((DSTransaction.CreateFolder)a).m_folderName.equals(folder))
                    return !strict;
            }
            else if (a instanceof DSTransaction.Rename)
            {
                if (((DSTransaction.Rename)a).m_oldName.equals(folder))
                    return true;
                else if (((DSTransaction.Rename)a).m_newName.equals(folder))
                    return !strict;
            }
        }

        return true;
    }


    /**
     * Renders one action as a single debug line, such as CREATE(name).version or RENAME(old >
     * new); an action type not listed yields an empty string.
     */
    private String getActionString(DSTransaction.Action action)
    {
        StringBuffer buffer = new StringBuffer();

        if (action  instanceof DSTransaction.CreateElement)
        {
            DSTransaction.CreateElement create = (DSTransaction.CreateElement)action;

            buffer.append("CREATE").append("(");
            buffer.append(create.m_element.getIdentity().getName());
            buffer.append(")");
            buffer.append(".").append(create.m_element.getIdentity().getVersion());            
        }
        else if (action instanceof DSTransaction.DeleteElement)
        {
            DSTransaction.DeleteElement delete = (DSTransaction.DeleteElement)action;
            
            buffer.append("DELETE").append("(");
            buffer.append(delete.m_elementName);
            buffer.append(")");
        }
        else if (action instanceof DSTransaction.AttachBlob)
        {
            DSTransaction.AttachBlob attach = (DSTransaction.AttachBlob)action;

            buffer.append("ATTACH").append("(");
            buffer.append(attach.m_element.getIdentity().getName());
            buffer.append(")");
            buffer.append(".").append(attach.m_element.getIdentity().getVersion());
        }
        else if (action instanceof DSTransaction.DetachBlob)
        {
            DSTransaction.DetachBlob detach = (DSTransaction.DetachBlob)action;
            
            buffer.append("DETACH").append("(");
            buffer.append(detach.m_delta.getIdentity().getName());
            buffer.append(")");
            buffer.append(".").append(detach.m_delta.getIdentity().getVersion());
        }
        else if (action instanceof DSTransaction.UpdateElement)
        {
            DSTransaction.UpdateElement update = (DSTransaction.UpdateElement)action;

            buffer.append("UPDATE").append("(");
            buffer.append(update.m_element.getIdentity().getName());
            buffer.append(")");
            buffer.append(".").append(update.m_element.getIdentity().getVersion());
        }
        else if (action instanceof DSTransaction.CreateFolder)
        {
            DSTransaction.CreateFolder create = (DSTransaction.CreateFolder)action;
            buffer.append("CREATE_FOLDER").append("(");
            buffer.append(create.m_folderName);
            buffer.append(", existingOk = ").append(create.m_existingOk);
            buffer.append(")");
        }
        else if (action instanceof DSTransaction.DeleteFolder)
        {
            DSTransaction.DeleteFolder delete = (DSTransaction.DeleteFolder)action;

            buffer.append("DELETE_FOLDER").append("(");
            buffer.append(delete.m_folderName);
            buffer.append(")");
        }
        else if (action instanceof DSTransaction.Rename)
        {
            DSTransaction.Rename rename = (DSTransaction.Rename)action;
            buffer.append("RENAME").append("(");
            buffer.append(rename.m_oldName).append(" > ").append(rename.m_newName);
            buffer.append(")");
        }
        else if (action instanceof DSTransaction.SetAttributes)
        {
            DSTransaction.SetAttributes attrs = (DSTransaction.SetAttributes)action;

            buffer.append("SET_ATTRIBUTES").append("(")
                .append(attrs.m_name).append(")");

        }
        else if (action instanceof DSTransaction.SubclassElement)
        {
            DSTransaction.SubclassElement subclass = (DSTransaction.SubclassElement)action;

            buffer.append("SUBCLASS").append("(");
            buffer.append(subclass.m_delta.getIdentity().getName());
            buffer.append(")");
            buffer.append(".").append(subclass.m_delta.getIdentity().getVersion());
        }

        return buffer.toString();
    }
    
    
    private void printLists()
    {
        PrintStream out = System.err;
        // The stream is fetched first, but nothing prints unless DEBUG is set.
        if (!DEBUG) return;

        out.println("-- TRANSACTED SERVER STATE ------------------------------");
        
        // dump local elements (elements not yet actually in config)
        Iterator it = m_localElements.iterator();
        // Each section header prints only when its list has entries.
        if (it.hasNext()) out.println("LOCAL:");
        while (it.hasNext()) 
        {
            ConfigElementImpl el = (ConfigElementImpl)it.next();
            out.println("    " + el.getName());
        }

        // dump added elements (elements added, but not yet saved)
        it = m_newElements.iterator();
        if (it.hasNext()) out.println("NEW:");
        while (it.hasNext()) 
        {
            ConfigElementImpl el = (ConfigElementImpl)it.next();
            out.println("    " + el.getName());
        }

        // dump modified elements (modifed since last save)
        it = m_modifiedElements.iterator();
        if (it.hasNext()) out.println("MODIFIED:");
        while (it.hasNext()) 
        {
            ConfigElementImpl el = (ConfigElementImpl)it.next();
            out.println("    " + el.getName());
        }

        // dump removed elements (marked removed, not actually deleted until save)
        it = m_removedElements.iterator();
        if (it.hasNext()) out.println("REMOVED:");
        while (it.hasNext()) 
        {
            ConfigElementImpl el = (ConfigElementImpl)it.next();
            out.println("    " + el.getName());
        }

        out.println("---------------------------------------------------------");
    }


    /**
     * Builds a new transaction from the actions of txn, taking each one out of the original list
     * in order. An UpdateElement for a prototype instance is added at the index where its
     * prototype's UpdateElement already sits in the new transaction. All other actions are
     * appended, as are instances whose prototype update has not been copied yet. Example: with
     * [U(p), CF(/x), U(i of p)], U(p) sits at index 0, so U(i) is added at index 0.
     */
    private DSTransaction adjustOrdering(DSTransaction txn)
        throws Exception
    {
        //
        // Prototype instances updates need to happen after the prototype update.
        //
        DSTransaction newTxn = (DSTransaction)m_ds.createTransaction();
        List actions = txn.getActions();

        try
        {
            // first go through all the actions
            while (actions.size() > 0)
            {
                // remove(0) empties the source list as it goes, so the original transaction ends
                // with no actions.
                DSTransaction.Action action = (DSTransaction.Action)actions.remove(0);
    
                if (action instanceof DSTransaction.UpdateElement)
                {
                    // Find prototype instances
                    DSTransaction.UpdateElement update =
                        (DSTransaction.UpdateElement)action;
                    // The element is loaded for every update to learn whether it is a prototype
                    // instance; a null result is treated as an ordinary update.
                    IConfigElement cb = loadConfigElement(
                        update.m_element.getIdentity().getName(),
                        true
                    );
                    int index = -1;
                    if (cb != null && cb.isPrototypeInstance())
                    {
                        // Get index of prototype.
                        index = getPrototypeIndex(newTxn.getActions(), cb.getPrototype().getName());
                    }
                    if (index == -1)
                    {
                        newTxn.addAction(action);
                    }
                    else
                    {
                        debugPrintln(
                            "TXN: adjusting instance '" + cb.getName() +
                            "' order to " + index
                        );
                        // The instance is added at the prototype's current position in the new
                        // transaction.
                        newTxn.addAction(index, action);
                    }
                }
                else
                {
                    newTxn.addAction(action);
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); throw e; }

        return newTxn;
    }


    /**
     * Returns the index of the first UpdateElement that names the prototype, or -1 if there is
     * none. Only update actions count, so a queued create of the prototype is not found.
     */
    private int getPrototypeIndex(List actions, String name)
    {
        for (int i = 0; i < actions.size(); i++)
        {
            DSTransaction.Action action = (DSTransaction.Action)actions.get(i);
            if ((action instanceof DSTransaction.UpdateElement)
                && ((DSTransaction.UpdateElement)action).m_element.getIdentity().getName().equals(name))
            {
                return i;
            }
        }
        return -1;
    }


    private DSTransaction adjustVersioning(DSTransaction txn)
        throws Exception
    {
        //
        // Prototype instances locations need to have modified version numbers if 
        // the prototype has been updated since last load from Directory.
        //
        DSTransaction newTxn = (DSTransaction)m_ds.createTransaction();

        Iterator it = txn.getActions().iterator();
        while (it.hasNext())
        {
            DSTransaction.Action action = (DSTransaction.Action)it.next();

            if (action instanceof DSTransaction.UpdateElement)
            {
                DSTransaction.UpdateElement update =
                    (DSTransaction.UpdateElement)action;
                IConfigBean cb = loadConfigBean(
                    update.m_element.getIdentity().getName(),
                    true
                );
                if (cb.isPrototypeInstance())
                {
                    int index = getPrototypeIndex(m_txn.getActions(), cb.getPrototype().getName());
                    if (index != -1)
                    {
                        if (cb.getPrototype().isModified())
                        {
                            // increment version number of update
                            IElementIdentity id = update.m_element.getIdentity();
                            ((ElementIdentity)id).setVersion(((ElementIdentity)id).getVersion() + 1);
                        }
                    }
                }
            }
            else if (action instanceof DSTransaction.AttachBlob)
            {
                DSTransaction.AttachBlob attach = 
                    (DSTransaction.AttachBlob)action;
                IConfigBean cb = loadConfigBean(
                    attach.m_element.getIdentity().getName(),
                    true
                );
                if (cb.isPrototypeInstance())
                {
                    int index = getPrototypeIndex(m_txn.getActions(), cb.getPrototype().getName());
                    if (index != -1)
                    {
                        if (cb.getPrototype().isModified())
                        {
                            // increment version number of update
                            IElementIdentity id = attach.m_element.getIdentity();
                            ((ElementIdentity)id).setVersion(((ElementIdentity)id).getVersion() + 1);
                        }
                    }
                }
            }
            newTxn.addAction(action);
        }

        return newTxn;
    }
}
