/*
 * Keeps config element changes in memory until commit instead of writing them straight to the
 * directory service. Element lifecycle callbacks move each element between five state lists and
 * queue create, update, rename, delete and folder actions on m_txn. commit rewrites the queued
 * creates with each new element's final contents and appends updates for modified elements. It
 * then moves instance updates ahead of their prototype's update, runs the transaction, and resets
 * the lists and m_txn. Queries merge the superclass result with cached elements matched locally.
 * rollback and flush discard pending state, each starting a fresh transaction.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class TxnConfigServer extends ConfigServer
{

	// lists to maintain the states of all the changed elements
	protected List 		m_localElements = new ArrayList();
	/**
	 * Elements whose create action is already queued (state 1); commit swaps each queued create
	 * for one carrying the element's final contents.
	 */
	protected List 		m_newElements = new ArrayList();
	/**
	 * Elements in step with the directory service (state 2): loaded, refreshed, or stored by a
	 * successful commit.
	 */
	protected List 		m_unmodifiedElements = new ArrayList();
	/**
	 * Existing elements changed since load (state 3); commit turns each into an update or
	 * attach-blob action.
	 */
	protected List 		m_modifiedElements = new ArrayList();
	/**
	 * Elements queued for deletion (state 4), already dropped from the cache; rollback puts them
	 * back.
	 */
	protected List 		m_removedElements = new ArrayList();

	/**
	 * Pending actions, executed only by commit; replaced with a fresh transaction after commit,
	 * rollback and flush, and set to null by close.
	 */
	protected DSTransaction    m_txn = null;


	public TxnConfigServer( IDirectoryFileSystemService ds ) throws ConfigServiceException
	{
		super( ds, true, false );
		
		// Kept as DSTransaction because this class reads and rewrites the action list and inspects
		// action subclasses directly.
		m_txn = (DSTransaction) m_ds.createTransaction();
	}



	/**
	 * @see com.bradetec.mx.config.IConfigServer#close()
	 */
	public void close() throws ConfigServiceException
	{
		// The null checks make a second close leave these fields alone. Pending actions are
		// cleared, not executed.
		super.close();
		if ( null != m_localElements ) // its possible its closed more than once
			{ m_localElements.clear(); m_localElements = null; }
		if ( null != m_newElements )
			{ m_newElements.clear(); m_newElements = null; }
		if ( null != m_unmodifiedElements )
			{ m_unmodifiedElements.clear(); m_unmodifiedElements = null; }
		if ( null != m_modifiedElements )
			{ m_modifiedElements.clear(); m_modifiedElements = null; }
		if ( null != m_removedElements )
			{ m_removedElements.clear(); m_removedElements = null; }
		if ( null != m_txn )
			{ if ( null != m_txn.getActions() ) m_txn.getActions().clear(); m_txn = null; }
	}

    /**
     * @return whether this config server is transacted
     */
    public boolean isTransacted()
    {
    	return true;
    }

    /**
     * @return whether this config server is writeable
     */
	public boolean isWriteable()
	{
		return true;
	}

	/**
	 * Answers a query from the element cache alone, never the directory service, so uncommitted
	 * elements can be found. Only folder and element-type sources are handled; any other source
	 * throws.
	 */
	private Set loadLocalConfigElements(Query query) throws ConfigServiceException
	{
	    Set cache = m_elementCache.getObjects();
	    Set res = new HashSet();
    	From from = query.getFrom();
        Where where = query.getWhere();

        Set fromSet = new HashSet();
        if (from instanceof FromFolder)
        {
			String fromFolder = ((FromFolder)from).getFolderName();
			// Ensures the prefix ends in a slash, so "/a" becomes "/a/" and does not match a
			// sibling such as "/ab/x".
			if ( !fromFolder.endsWith( "/" ) )
				fromFolder += '/';

        	for (Iterator iCache = cache.iterator(); iCache.hasNext(); )
        	{
        		IConfigElement eCache = (IConfigElement)iCache.next();
        		if ( ! eCache.getName().startsWith( fromFolder ) )
        			continue;
        		String subString = eCache.getName().substring( fromFolder.length() );
        		// Only direct children match: with prefix "/a/", "/a/b" leaves "b" and is kept,
        		// while "/a/b/c" leaves "b/c" and is skipped.
        		if ( subString.indexOf( '/' ) == -1 ) //only search current dir
        			fromSet.add(eCache);
        	}
        }
        else if (from instanceof FromElementType)
        {
            String type = ((FromElementType)from).getType();

            for (Iterator iCache = cache.iterator(); iCache.hasNext();)
			{
            	IConfigElement eCache = (IConfigElement)iCache.next();
				// Only beans carry a config type, so other cached elements never match a type
				// query.
				if (eCache instanceof IConfigBean)
				{
					if ( ((IConfigBean)eCache).getConfigType().getName().equals(type) )
					{
						fromSet.add(eCache);
					}
				}
			}
        }
        else
        {
        	throw new ConfigServiceException( "TxnConfigServer doesn't support the '" + from.getClass().getName() + "' query construct" );
        }

        for (Iterator iFrom = fromSet.iterator(); iFrom.hasNext(); )
        {
            IConfigElement eCache = (IConfigElement)iFrom.next();
            // isLocalWhere returns false for a null Where, so a query with no where clause adds no
            // local results.
            if ( isLocalWhere(eCache, where) )
            {
                debugPrintln( "Local Query Matched = " + eCache.getName() );
            	res.add(eCache);
            }
		}

		return res;
	}

	/**
	 * Evaluates the where clause as an AND chain, stopping at the first expression that fails. A
	 * non-null Where with an empty chain matches every element. Any expression other than equal or
	 * not-equal throws.
	 */
	private boolean isLocalWhere(IConfigElement element, Where where) throws ConfigServiceException
	{
		boolean res = false;

		if (where != null)
		{
			res = true;

            BooleanExpression[] exp = where.getAndChain();
    		for (int i = 0; i<exp.length; i++)
    		{
    			if ( exp[i] instanceof EqualExpression )
    			{
    				if ( ! evaluateEqualExpression( (EqualExpression)exp[i], element, false ) )
					{
                        res = false;
						break;
					}
    			}
    			else if ( exp[i] instanceof NotEqualExpression )
    			{
    			    // negate=true makes evaluateEqualExpression succeed only when the values
    			    // differ.
    			    if ( ! evaluateEqualExpression( (EqualExpression)exp[i], element, true ) )
					{
                    	res = false;
						break;
					}
    			}
				else
				{
					throw new ConfigServiceException("TxnConfigServer doesn't support the '" + where.getClass().getName() + "' query construct");
				}
    		}
        }

		return res;
	}

	/**
	 * Reads the attribute named by the first operand and compares it with the second operand. The
	 * two values must have the exact same runtime class. A null attribute, a class mismatch or an
	 * array value gives false even when negated. For example, an Integer 5 attribute against a
	 * Long 5 operand fails both the equal and the not-equal test.
	 */
	protected boolean evaluateEqualExpression(EqualExpression expression, IConfigElement element, boolean negate)
	{
    	IConfigPath path = ConfigFactory.createConfigPath( expression.getFirstOperand().toString() );
		Object wValue = expression.getSecondOperand();
		Object oValue = element.getAttribute( path );

		if ((oValue != null) && (oValue.getClass() == wValue.getClass()))
		{
			if (!oValue.getClass().isArray())
			{
				debugPrintln( "Local Query Compare '" + element.getName() + "', path=" + path + ", " + wValue + " = " + oValue );
				// -- ok to compare --
				boolean res = oValue.equals(wValue);
				if (!negate && !res)
					return false;
				if (negate && res)
					return false;
				return true;
			}
			else
			{
				// -- don't support comparing arrays --
				return false;
			}
		}
		else
		{
			return false;
		}
	}

    /**
     * A failed remote query is logged and treated as empty, so the result can be just the cached
     * local matches instead of an exception.
     */
    public synchronized Set loadConfigElements(Query query) throws ConfigServiceException
	{
		Set res = null;
		try
		{
			res = super.loadConfigElements(query);
		}
		catch (Exception e)
		{
			debugPrintln( "loadConfigElements failed on remote query: " + e.getMessage() );
			res = new HashSet();
		}
		// Local matches come from the cache, so elements queued but not yet committed are
		// included.
		res.addAll(loadLocalConfigElements(query));
		return res;
   }

	/**
	 * Same merge as loadConfigElements, but returns element names. Local names are added to the
	 * remote name set.
	 */
	public Set listConfigElements(Query query) throws ConfigServiceException
	{
		Set res = null;
		try
		{
			res = super.listConfigElements(query);
		}
		catch (Exception e)
		{
			debugPrintln( "listConfigElements failed on remote query: " + e.getMessage() );
			res = new HashSet();
		}
		for (Iterator i = loadLocalConfigElements(query).iterator(); i.hasNext(); )
			res.add(((IConfigElement)i.next()).getName());
		return res;
	}

    /**
     * Creates missing parents. The final folder is queued with existingOK false, so it is expected
     * not to exist yet.
     */
    public void createPath(String path)
        throws ConfigServiceException 
    {
    	createFolder( path, null, true, false );
	}

    public void createPath(String path, boolean existingOK)
        throws ConfigServiceException 
    {
    	createFolder( path, null, true, existingOK );
	}

    /**
     * Creates parents and tolerates an existing final folder.
     */
    public void createFolder(String folderName)
		throws ConfigServiceException
	{
    	createFolder( folderName, null, true, true );
	}

	public void createFolder(String path, Map metaAttributes, boolean createParentFolders)
		throws ConfigServiceException
	{
		createFolder( path, metaAttributes, createParentFolders, true );
	}

	/**
	 * Queues one create-folder action per path level, from the root down. With "/a/b", parent
	 * creation on and existingOK false, it queues "/a" (exist true) then "/a/b" (exist false).
	 * With parent creation off, only "/a/b" is queued. StringTokenizer skips empty tokens, so
	 * "//a/" yields just "/a". Nothing reaches the directory service until commit.
	 */
	protected void createFolder(String path, Map metaAttributes, boolean createParentFolders, boolean existingOK)
		throws ConfigServiceException
	{
    	// path should start with a slash
		if (path.charAt(0) != '/')
		{
			throw new ConfigServiceException( "cs-create-path-invalid-path", new Object[] { path } );
		}

		try
		{
			// create each path element one at a time
			StringTokenizer st = new StringTokenizer( path, String.valueOf('/') );
			StringBuffer buffer = new StringBuffer();
	
			while (st.hasMoreTokens())
			{
				buffer.append('/');
				buffer.append(st.nextToken());
				// Intermediate components may already exist
				boolean exist = st.hasMoreTokens() ? true : existingOK;
				if ((!createParentFolders) && (st.hasMoreTokens()))
				{
					continue;
				}
				String subPath = buffer.toString();
				// Skips levels that an earlier queued action already covers; see
				// isCreateFolderAllowed.
				if( isCreateFolderAllowed(m_txn, subPath, exist) )
				{
					m_txn.addCreateFolder(subPath, exist);
				}
			}

			// Metadata is set on the full path after the folder actions, so its set-attributes
			// action follows the create.
			if (metaAttributes != null && !(metaAttributes.isEmpty()) )
			{
				setMetaAttributes(path, metaAttributes);
			}
			
		}
		catch (NoSuchElementException e)
		{
			throw new ConfigServiceException( "cs-create-path-failed", new Object[] { path }, e );
		}
	}

    public void deleteFolder(String folderName) throws ConfigServiceException
	{
		// Queues only the delete; cached elements under the folder stay in the cache and the
		// lists.
		m_txn.addDeleteFolder( folderName );
	}


	/**
	 * Add or store modifications to a config element.
	 */
	public void storeConfigElement(IConfigElement configElement) throws ConfigServiceException 
	{
		// Elements are accepted only from this server; the cast throws ClassCastException for any
		// other IConfigElement implementation.
		if (((ConfigElementImpl)configElement).m_configServer != this)
			{ throw new ConfigServiceException( "cs-store-ces-wrong-cs", new Object[] { configElement.getName() } ); }

		// Only state-0 (local) elements are queued here. Modified elements are picked up by commit
		// instead, and new ones already have a create queued.
		if (((ConfigElementImpl)configElement).getState() == 0)
		{
			elementAddedToTxn( (ConfigElementImpl) configElement );
		}

		// Also store any approprite subElements
		for (Iterator i = ((ConfigElementImpl)configElement).getSubElements().iterator(); i.hasNext();)
		{
			ConfigElementImpl subElement = (ConfigElementImpl)i.next();
			// Avoids adding elements that are being removed to the transaction
			if (subElement.getState() == 0)
			{
				elementAddedToTxn(subElement);
			}
		}
	}

	/**
	 * Store the given array of config elements in the config service.
	 */
	public void storeConfigElements(IConfigElement[] configElements, String[] deleteElements)
		throws ConfigServiceException 
	{
		// Stores run before deletes, so a name in both arrays ends with a queued delete. A null
		// deleteElements is allowed; a null configElements is not.
		for (int i = 0; i < configElements.length; i++)
		{
			storeConfigElement(configElements[i]);
		}
		if (deleteElements != null)
		{
			for (int i = 0; i < deleteElements.length; i++)
			{
				removeConfigElement( deleteElements[i] );
			}
		}
	}

    /**
	 * Removes an element from the config service.
	 */
	public void removeConfigElement(String configElementName) throws ConfigServiceException
	{
		// The delete is queued even when the name is not cached.
		elementRemoved(configElementName);
	}

	/**
	 * Removes elements from the config service.
	 */
	public void removeConfigElements(String[] configElementNames) throws ConfigServiceException
	{
		for (int i = 0; i < configElementNames.length; i++)
		{
			elementRemoved(configElementNames[i]);
		}
	}

	/**
	 * Rename a config element.
	 */
	public void rename(String oldName, String newName) throws ConfigServiceException
	{
		// A cached element is renamed through its own setName. An uncached name is renamed
		// directly in the transaction, and renameCacheElements updates cached elements under the
		// old name.
		ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(oldName, "");
		if (configElement != null)
		{
			configElement.setName(newName);
		}
		else
		{
			m_txn.addRename(oldName, newName);
			// set new name for all sub-elements
			renameCacheElements(oldName, newName);
		}
	}

	public void setMetaAttributes(String path, Map metaAttributes) throws ConfigServiceException
	{
		if (metaAttributes == null) {
			throw new ConfigServiceException("tcs-set-meta-attrs-is-null", new Object[] { path });
		}
		// Tool meta attributes are merged into the map before it is converted and queued.
		m_txn.addSetAttributes(path, Util.mapToHashMap(Util.combineToolMetaAttributes(metaAttributes)));
	}

	/**
	 * Replaces the first queued CreateElement or AttachBlob for this name with one built from
	 * delta, keeping its position. That way ordering against folder creates and renames queued
	 * earlier still holds. Metadata is appended as a separate set-attributes action. With no
	 * matching action the method throws, and any exception raised during the search is wrapped.
	 */
	void insertCreateElement(String name, IDirElement delta, Map meta, InputStream blob, boolean isInstance)
		throws ConfigServiceException
	{
		// Inserts a modification Create at location where a prior Create occurred.
		try
		{
			ArrayList actions = m_txn.getActions();
			for (int i=0; i<actions.size(); i++)
			{
				DSTransaction.Action action = (DSTransaction.Action)actions.get(i);
				if ( (action instanceof DSTransaction.CreateElement && ((DSTransaction.CreateElement)action).m_element.getIdentity().getName().equals(name))
						||	(action instanceof DSTransaction.AttachBlob && ((DSTransaction.AttachBlob)action).m_element.getIdentity().getName().equals(name)))
				{
					if (blob != null)
					{
						// A blob turns the queued create into an attach-blob action carrying the
						// element.
						actions.set(i, m_txn.createAttachBlob(delta, blob));
					}
					else
					{
						actions.set(i, m_txn.createCreateElement(delta));
					}
					if (meta != null)
					{
						m_txn.addSetAttributes(delta.getIdentity().getName(), Util.mapToHashMap(Util.combineToolMetaAttributes(meta)));
					}
					return;
				}
			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("tcs-insert-create-element-failed", e);
		}
		throw new ConfigServiceException("tcs-insert-create-element-failed");
	}

	/**
	 * Commit all changes to the config service.
	 */
	synchronized public void commit() throws ConfigServiceException
	{
		printLists();
		try
		{
			Iterator it = null;

			// Create New Elements

			it = m_newElements.iterator();
			while (it.hasNext())
			{
				ConfigElementImpl configElement = (ConfigElementImpl)it.next();
				// validateComplete runs before doneUpdate for each element, so an incomplete
				// element aborts the commit before execution.
				configElement.validateComplete();
				InputStream blob = (configElement.m_blob != null) ? configElement.m_blob : null;
				IDirElement delta = (IDirElement)configElement.doneUpdate();
				Map meta = configElement.isMetaAttributesModified() ? configElement.getMetaAttributes() : null;
				insertCreateElement( delta.getIdentity().getName(), delta, meta, blob, configElement.isPrototypeInstance() );
			}

			// Modify any existing elements

			it = m_modifiedElements.iterator();
			while (it.hasNext())
			{
				addToTxn( (ConfigElementImpl) it.next() );
			}

			// adjustOrdering empties m_txn's action list while building the reordered transaction
			// that is executed.
			DSTransaction txn = adjustOrdering(m_txn);
			debugTxn(txn);

			m_ds.executeTransaction( txn );

			// switch lists over
			Object[] objs;

			// toArray copies are iterated because elementStored and elementDeleted remove elements
			// from these same lists.
			objs = m_newElements.toArray();
			for (int i = 0; i < objs.length; i++)
			{
				elementStored((ConfigElementImpl)objs[i]);
			}
			objs = m_modifiedElements.toArray();
			for (int i = 0; i < objs.length; i++)
			{
				elementStored((ConfigElementImpl)objs[i]);
			}
			objs = m_removedElements.toArray();
			for (int i = 0; i < objs.length; i++)
			{
				elementDeleted((ConfigElementImpl)objs[i]);
			}

			// A fresh transaction is needed because the executed one was built from the drained
			// m_txn.
			m_txn = (DSTransaction)m_ds.createTransaction();
		}
		catch (Exception e)
		{
			try
			{
				rollback();
			}
			catch (ConfigServiceException ex)
			{
			}
			throw new ConfigServiceException("tcs-commit-failed", e);
		}
	}

	/**
	 * Queues a modified element as an attach-blob action when it holds a blob, otherwise as an
	 * update. Changed metadata is queued after it as set-attributes.
	 */
	private void addToTxn(ConfigElementImpl configElement) throws ConfigServiceException, IOException 
	{
		configElement.validateComplete();
		IDeltaDirElement delta = (IDeltaDirElement)configElement.doneUpdate();
		if (configElement.m_blob != null) {
			m_txn.addAttachBlob(delta, configElement.m_blob);
		} else {
			m_txn.addUpdateElement(delta, true);
		}
		if (configElement.isMetaAttributesModified()) {
			Map metaAttributes = Util.combineToolMetaAttributes(configElement.getMetaAttributes());
			m_txn.addSetAttributes(configElement.getName(), Util.mapToHashMap(metaAttributes));
		}
	}


	/**
	 * Rollback all changes to the config service.
	 */
	synchronized public void rollback() throws ConfigServiceException
	{
		Exception ex = null;

		Object[] objs;

		// Copies are iterated because elementDeleted removes each element from the list being
		// walked.
		objs = m_localElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			elementDeleted( (ConfigElementImpl)objs[i] );
		}

		objs = m_newElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			elementDeleted( (ConfigElementImpl)objs[i] );
		}

		objs = m_modifiedElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			try
			{
				((ConfigElementImpl)objs[i]).refresh();
			}
			catch (Exception e)
			{
				ex = e;
			}
		}

		objs = m_unmodifiedElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			try
			{
				((ConfigElementImpl)objs[i]).refresh();
			}
			catch (Exception e)
			{
				ex = e;
			}
		}

		objs = m_removedElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
			getElementCache().add(configElement.getName(), "", configElement);
			try
			{
				configElement.refresh();
			}
			catch (Exception e)
			{
				ex = e;
			}
		}

		m_txn = (DSTransaction)m_ds.createTransaction();

		if (ex != null)
		{
			throw new ConfigServiceException("tcs-rollback-failed", ex);
		}
	}

	/**
	 * Flush all changes to the config service.
	 */
	synchronized public void flush() throws ConfigServiceException
	{
		Object[] objs;

		objs = m_localElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			elementDeleted( (ConfigElementImpl)objs[i] );
		}

		objs = m_newElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			elementDeleted( (ConfigElementImpl)objs[i] );
		}

		objs = m_modifiedElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			elementDeleted( (ConfigElementImpl)objs[i] );
		}

		objs = m_unmodifiedElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
			elementDeleted( (ConfigElementImpl)objs[i] );
		}

		objs = m_removedElements.toArray();
		for (int i = 0; i < objs.length; i++)
		{
            elementDeleted( (ConfigElementImpl)objs[i] );
		}

		m_txn = (DSTransaction)m_ds.createTransaction();
	}

    /**
     * Creates a nested transaction on top of this one.
     */
    public IConfigServer subtransaction() throws ConfigServiceException
    {
        // The nested server is given this one as its parent.
        return new SubTxnConfigServer( this );
    }


	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementCreated(ConfigElementImpl configElement) throws ConfigServiceException
	{
        getElementCache().add(configElement.getName(), "", configElement);
		configElement.setDirectoryElementName(configElement.getName());
		removeElementFromLists(configElement);
		m_localElements.add(configElement);
		configElement.setState((short) 0);
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementAddedToTxn(ConfigElementImpl configElement) throws ConfigServiceException
	{
		configElement.setDirectoryElementName(configElement.getName());
		// Queues a create built from the element's contents at this moment; commit later replaces
		// it in place with the final contents.
		m_txn.addCreateElement((IDirElement)configElement.doneUpdate());
		removeElementFromLists(configElement);
		m_newElements.add(configElement);
		configElement.setState((short) 1);
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementLoaded(ConfigElementImpl configElement) throws ConfigServiceException
	{
        getElementCache().add(configElement.getName(), "", configElement);
		removeElementFromLists(configElement);
		m_unmodifiedElements.add(configElement);
		configElement.setDirectoryElementName(configElement.getName());
		configElement.setState((short) 2);
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementStored(ConfigElementImpl configElement) throws ConfigServiceException
	{
		removeElementFromLists(configElement);

		// have nothing left to apply
		configElement.setState((short) 2);
		configElement.setDirectoryElementName(configElement.getName());
		m_unmodifiedElements.add(configElement);
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementRefreshed(ConfigElementImpl configElement) throws ConfigServiceException
	{
		removeElementFromLists(configElement);
		configElement.setState((short) 2);
		m_unmodifiedElements.add(configElement);
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementModified(ConfigElementImpl configElement) throws ConfigServiceException
	{
		// New elements are not marked modified: commit writes their latest contents through the
		// create action.
		if (!configElement.isNew())
		{
			removeElementFromLists(configElement);
			configElement.setState((short) 3);
			m_modifiedElements.add(configElement);
		}
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementRenamed(String oldName, String newName, ConfigElementImpl configElement) throws ConfigServiceException
	{
		try
		{
			getElementCache().add(newName, "", configElement);
			getElementCache().remove(oldName, "");
	
			if (!configElement.isNew())
			{
				removeElementFromLists(configElement);
				configElement.setState((short) 3);
				m_modifiedElements.add(configElement);
				m_txn.addRename(oldName, newName);
			}
			// Element already added to the transaction, so record the rename as well
			else if (configElement.getState() == 1)
			{
				m_txn.addRename(oldName, newName);
			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("tcs-element-renamed-failed", e);
		}
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementRemoved(ConfigElementImpl configElement) throws ConfigServiceException
	{
		removeElementFromLists(configElement);
		getElementCache().remove(configElement.getName(), "");
		configElement.setState((short) 4);
		m_removedElements.add(configElement);
		m_txn.addDeleteElement(configElement.getName());
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementRemoved(String configElementName) throws ConfigServiceException
	{
		ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(configElementName, "");
		if (configElement != null)
		{
			removeElementFromLists(configElement);
			getElementCache().remove(configElementName, "");
			configElement.setState((short) 4);
			m_removedElements.add(configElement);
		}
		m_txn.addDeleteElement(configElementName);
	}

	/**
	 * Marks the element deleted (state 5) and drops it from the cache and lists without queuing
	 * any action.
	 */
	protected void elementDeleted(String configElementName) throws ConfigServiceException
	{
		ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(configElementName, "");
		if (configElement != null)
		{
			removeElementFromLists(configElement);
			getElementCache().remove(configElementName, "");
			configElement.setState((short) 5);
		}
	}

	/**
	 * Maintains internal state of config elements in the config server.
	 */
	protected void elementDeleted(ConfigElementImpl configElement) throws ConfigServiceException
	{
		removeElementFromLists(configElement);
		getElementCache().remove(configElement.getName(), "");
		configElement.setState((short) 5);
	}

	/**
	 * Removes a config element from internal lists maintained by config server
	 */
	void removeElementFromLists(ConfigElementImpl configElement)
	{
		m_localElements.remove(configElement);
		m_newElements.remove(configElement);
		m_modifiedElements.remove(configElement);
		m_unmodifiedElements.remove(configElement);
		m_removedElements.remove(configElement);
	}


    //-------------------------------------------------------------------------
	// DEBUG HELPERS
	//-------------------------------------------------------------------------

    private void debugTxn(DSTransaction txn)
    {
        // Prints one line per queued action, in execution order, only when DEBUG is set.
        if (!DEBUG) return;

		List list = txn.getActions();
		for (int i=0; i<list.size(); i++)
        {
			DSTransaction.Action action = (DSTransaction.Action)list.get(i);
            System.err.println(getActionString(action));
        }
    }

	/**
	 * Walks the actions backwards so the latest action on this folder decides. A later delete, or
	 * a rename away from the folder, allows a new create. A queued create, or a rename onto the
	 * folder, allows another only when okIfExisting is false. No match allows it. For example,
	 * calling createPath("/a/b") twice queues "/a" only once; "/a/b" is queued again with
	 * existingOk false.
	 */
	private boolean isCreateFolderAllowed(DSTransaction txn, String folder, boolean okIfExisting)
	{
		List list = txn.getActions();
		for (int i=list.size()-1; i>=0; i--)
        {
			DSTransaction.Action action = (DSTransaction.Action)list.get(i);
			if ( action instanceof DSTransaction.DeleteFolder && ((DSTransaction.DeleteFolder)action).m_folderName.equals(folder) )
			{
	            return true;
	        } 
			else if ( action instanceof DSTransaction.CreateFolder && ((DSTransaction.CreateFolder)action).m_folderName.equals(folder) )
			{
	            return !okIfExisting;
	        }
			else if ( action instanceof DSTransaction.Rename )
			{
				if ( ((DSTransaction.Rename)action).m_oldName.equals(folder) )
				{
					return true;
				}
				if ( ((DSTransaction.Rename)action).m_newName.equals(folder) )
				{
					return !okIfExisting;
				}
	        }
        }
		return true;
	}

    /**
     * Builds a one-line description such as CREATE(name).version. Action types not listed here
     * give an empty string.
     */
    private String getActionString(DSTransaction.Action action)
    {
       	StringBuffer sb = new StringBuffer();

		if (action instanceof DSTransaction.CreateElement)
		{
			DSTransaction.CreateElement createElement = (DSTransaction.CreateElement)action;
           	sb.append("CREATE").append("(");
           	sb.append(createElement.m_element.getIdentity().getName());
           	sb.append(")");
			sb.append(".").append(createElement.m_element.getIdentity().getVersion());
		}
		else if (action instanceof DSTransaction.DeleteElement)
		{
			DSTransaction.DeleteElement deleteElement = (DSTransaction.DeleteElement)action;
           	sb.append("DELETE").append("(");
           	sb.append(deleteElement.m_elementName);
           	sb.append(")");
		}
		else if (action instanceof DSTransaction.AttachBlob)
		{
			DSTransaction.AttachBlob attachBlob = (DSTransaction.AttachBlob)action;
           	sb.append("ATTACH").append("(");
           	sb.append(attachBlob.m_element.getIdentity().getName());
           	sb.append(")");
			sb.append(".").append(attachBlob.m_element.getIdentity().getVersion());
		}
		else if (action instanceof DSTransaction.DetachBlob)
		{
			DSTransaction.DetachBlob detachBlob = (DSTransaction.DetachBlob)action;
           	sb.append("DETACH").append("(");
           	sb.append(detachBlob.m_delta.getIdentity().getName());
           	sb.append(")");
			sb.append(".").append(detachBlob.m_delta.getIdentity().getVersion());
		}
		else if (action instanceof DSTransaction.UpdateElement)
		{
			DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement)action;
           	sb.append("UPDATE").append("(");
           	sb.append(updateElement.m_element.getIdentity().getName());
           	sb.append(")");
			sb.append(".").append(updateElement.m_element.getIdentity().getVersion());
		}
		else if (action instanceof DSTransaction.CreateFolder)
		{
			DSTransaction.CreateFolder createFolder = (DSTransaction.CreateFolder)action;
           	sb.append("CREATE_FOLDER").append("(");
           	sb.append(createFolder.m_folderName);
			sb.append(", existingOk = ").append(createFolder.m_existingOk);
           	sb.append(")");
		}
		else if (action instanceof DSTransaction.DeleteFolder)
		{
			DSTransaction.DeleteFolder deleteFolder = (DSTransaction.DeleteFolder)action;
           	sb.append("DELETE_FOLDER").append("(");
           	sb.append(deleteFolder.m_folderName);
           	sb.append(")");
		}
		else if (action instanceof DSTransaction.Rename)
		{
			DSTransaction.Rename rename = (DSTransaction.Rename)action;
           	sb.append("RENAME").append("(");
           	sb.append(rename.m_oldName).append(" > ").append(rename.m_newName);
           	sb.append(")");
		}
		else if (action instanceof DSTransaction.SetAttributes)
		{
			DSTransaction.SetAttributes setAttributes = (DSTransaction.SetAttributes)action;
           	sb.append("SET_ATTRIBUTES").append("(").append(setAttributes.m_name).append(")");
		}
		else if (action instanceof DSTransaction.SubclassElement)
		{
			DSTransaction.SubclassElement subclassElement = (DSTransaction.SubclassElement)action;
           	sb.append("SUBCLASS").append("(");
           	sb.append(subclassElement.m_delta.getIdentity().getName());
           	sb.append(")");
			sb.append(".").append(subclassElement.m_delta.getIdentity().getVersion());
		}

        return sb.toString();
    }

    /**
     * Prints the local, new, modified and removed lists; the unmodified list is not printed.
     */
    private void printLists()
    {
    	PrintStream out = System.err;
        if (!DEBUG) return;

        out.println("-- TRANSACTED SERVER STATE ------------------------------");
		{
	        Iterator it = m_localElements.iterator();
            if (it.hasNext()) out.println("LOCAL:");
	        while (it.hasNext())
			{
                ConfigElementImpl ce = (ConfigElementImpl)it.next();
	            out.println("    " + ce.getName());
			}
		}

		{
	        Iterator it = m_newElements.iterator();
            if (it.hasNext()) out.println("NEW:");
	        while (it.hasNext())
			{
                ConfigElementImpl ce = (ConfigElementImpl)it.next();
	            out.println("    " + ce.getName());
			}
		}

		{
	        Iterator it = m_modifiedElements.iterator();
            if (it.hasNext()) out.println("MODIFIED:");
	        while (it.hasNext())
			{
                ConfigElementImpl ce = (ConfigElementImpl)it.next();
	            out.println("    " + ce.getName());
			}
		}

		{
	        Iterator it = m_removedElements.iterator();
            if (it.hasNext()) out.println("REMOVED:");
	        while (it.hasNext())
			{
	            ConfigElementImpl ce = (ConfigElementImpl)it.next();
                out.println("    " + ce.getName());
			}
		}
        out.println("---------------------------------------------------------");
    }



	//-------------------------------------------------------------------------
	// ADJUST ORDERING OF ACTIONS
	//-------------------------------------------------------------------------

	private DSTransaction adjustOrdering(DSTransaction txn) throws Exception
	{
		DSTransaction res = (DSTransaction)m_ds.createTransaction();

		List actions = txn.getActions();
		try
		{
			while (!actions.isEmpty())
			{
				DSTransaction.Action action = (DSTransaction.Action)actions.remove(0);

				if (action instanceof DSTransaction.UpdateElement)
				{
					DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement)action;
                    // Loads the element by name to learn whether it is a prototype instance; a
                    // null result keeps the action at the end.
                    IConfigElement aBean = loadConfigElement(updateElement.m_element.getIdentity().getName(), true);
                
					int i = -1;
                    if (aBean != null && aBean.isPrototypeInstance())
                    {
    					i = getPrototypeIndex(res.getActions(), aBean.getPrototype().getName());
                    }
                    if (i == -1)
					{
						res.addAction(action);
						continue;
					}

                    // place the instance update ahead of its prototype's update
                    debugPrintln( "TXN: adjusting instance '" + ((aBean==null) ? null : aBean.getName()) + "' order to " + i );
					res.addAction(i, action);
				}
				else
				{
					res.addAction(action);
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); throw e; }

		return res;
	}

	/**
	 * Returns the index of the first update action whose element name equals prototypeName, or -1
	 * if there is none.
	 */
	private int getPrototypeIndex(List list, String prototypeName)
	{
		for (int i=0; i<list.size(); i++)
		{
			DSTransaction.Action action = (DSTransaction.Action)list.get(i);
			if (action instanceof DSTransaction.UpdateElement)
			{
				DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement)action;
				if (updateElement.m_element.getIdentity().getName().equals(prototypeName))
				{
					return i;
				}
			}
		}
		return -1;
	}

	//-------------------------------------------------------------------------
	// ADJUST VERSIONING
	//-------------------------------------------------------------------------

  	private DSTransaction adjustVersioning(DSTransaction txn) throws Exception
	{
        DSTransaction res = (DSTransaction)m_ds.createTransaction();

        Iterator i = txn.getActions().iterator();
        while (i.hasNext())
        {
            DSTransaction.Action action = (DSTransaction.Action)i.next();
            if (action instanceof DSTransaction.UpdateElement)
            {
				DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement)action;
                IConfigBean bean = loadConfigBean(updateElement.m_element.getIdentity().getName(), true);
                if (bean.isPrototypeInstance() && getPrototypeIndex(m_txn.getActions(), bean.getPrototype().getName()) != -1 && bean.getPrototype().isModified()==true)
				{
					IElementIdentity ei = updateElement.m_element.getIdentity();
					((ElementIdentity)ei).setVersion(((ElementIdentity)ei).getVersion() + 1);
				}
            }
			else if (action instanceof DSTransaction.AttachBlob)
			{
				DSTransaction.AttachBlob attachBlob = (DSTransaction.AttachBlob)action;
                IConfigBean bean = loadConfigBean(attachBlob.m_element.getIdentity().getName(), true);
                if (bean.isPrototypeInstance() && getPrototypeIndex( m_txn.getActions(), bean.getPrototype().getName()) != -1 && bean.getPrototype().isModified()==true)
				{
					IElementIdentity ei = attachBlob.m_element.getIdentity();
					((ElementIdentity)ei).setVersion(((ElementIdentity)ei).getVersion() + 1);
				}
            }

			res.addAction(action);
        }

        return res;
    }

}
