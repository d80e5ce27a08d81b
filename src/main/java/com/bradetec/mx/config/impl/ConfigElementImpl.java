package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.config.impl.Identity;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of a configuration element. Other elements, such as prototypes,
 * are derived from this class.
 */
public class ConfigElementImpl extends AttributeMapImpl implements IConfigElement
{

	protected static final String   IDENTITY_ELEMENT_TYPE_STRING = "ConfigElement";
	protected static final String   IDENTITY_ELEMENT_RELEASE_VERSION_STRING = "1.0";

	// State machine variables
	protected static final short      LOCAL_STATE         = 0;
	protected static final short      NEW_STATE           = 1;
	protected static final short      UNMODIFIED_STATE    = 2;
	protected static final short      MODIFIED_STATE      = 3;
	protected static final short      REMOVED_STATE       = 4;
	protected static final short      DELETED_STATE       = 5;
	protected static final String[] STATES_DEBUG =
	                            {"LOCAL","NEW","UNMODIFIED","MODIFIED","REMOVED","DELETED"};

	protected String m_name = null;
	protected String m_type = null;
	protected String m_version = null;

	protected InputStream  m_blob = null; // null if no blob, lazy initialized when set or queried
	protected long         m_creationTime = -1;
	protected Map m_metaAttributes = null; //lazy initialized
	protected boolean      m_metaChanged = false;//true if mutator was called.

	protected IConfigPrototype  m_configPrototype = null;  //NULL if not a prototype instance
	protected String       m_dirElementName = null;

	protected short        m_state = NEW_STATE;
	protected String       m_annotation = null;


    /**
     * Constructor that only associates the element with a config server: this should be used with great care.
     */    
	protected ConfigElementImpl(ConfigServer cs)
	{
		super(cs);
	}

	/**
	 * Minimal constructor for elements: uses the default type and release version.
	 * 
	 * @param name Name to use for this instance.
	 */
	protected ConfigElementImpl(String name, ConfigServer cs) throws ConfigServiceException
	{
	    this(name, IDENTITY_ELEMENT_TYPE_STRING, IDENTITY_ELEMENT_RELEASE_VERSION_STRING, cs);
	}
	
	/**
	 * Standard Constructor for new config items that are to be created by the client (user)
	 * 
	 * @param name
	 * @param type
	 * @throws ConfigServiceException 
	 */
	protected ConfigElementImpl(String name, String type, String version, ConfigServer cs) throws ConfigServiceException
	{
		super(cs);
		
	    if (cs == null)
	        throw new ConfigServiceException("ce-init-cs-is-null");
	    
		m_name = validateName(name);
		m_type = type;
		m_version = version;
		m_configServer = cs;
		super.m_owner = this;
		super.m_instanceOwner = this;

		m_configServer.elementCreated(this);
	}

	/**
	 * Constructor that copies an existing element under a new name.
	 * @param name New name for this object
	 * @param src Source Element to copy from
	 * @param unused Unused flag
	 */
	protected ConfigElementImpl(String name, ConfigElementImpl src, boolean unused) throws ConfigServiceException
	{
		super(src);

		m_name = validateName(name);
		m_type = src.m_type;
		m_version = src.m_version;
		m_configServer = src.m_configServer;
		
		setOwner(this);
		
		m_configServer.elementCreated(this);
	}

	/**
	 * Constructor for objects that already exist or are extracted from the configuration map.
	 * @param el
	 * @param cs
	 * @throws ConfigServiceException 
	 */
	protected ConfigElementImpl(IDirElement el, ConfigServer cs) throws ConfigServiceException
	{
	    super(cs);
		init(el);
	}
	
	/** 
	 * This is delegated method for those elments that are extensions of this object, so 
	 * that they can reuse this load method. 
	 * 
	 * @param el
	 */
	protected void init(IDirElement el) throws ConfigServiceException
	{
		super.m_owner = this;
		super.m_instanceOwner = this;

		m_name = el.getIdentity().getName();

		// handle rest of attributes 
		m_type = el.getIdentity().getType();

		m_state = UNMODIFIED_STATE;

		if (el.getSuperElementName() != null)
		{
			IConfigElement cpTmp = m_configServer.loadConfigElement(el.getSuperElementName()); 

			if (!(cpTmp instanceof IConfigPrototype)) {
				throw new ConfigServiceException("ce-init-super-is-not-proto");
			}

			m_configPrototype = (IConfigPrototype)cpTmp;
		}

		this.refreshFromDSElement(el); //copies element in collection

		m_configServer.elementLoaded(this);
	}

	/**
	 * Update this element from a fresh DirectoryService element.
	 * 
	 * @param el
	 */
	protected void refreshFromDSElement(IDirElement el) throws ConfigServiceException
	{		
		if (el == null)  {

			throw new ConfigServiceException("ce-refresh-from-dse-ce-is-null");
		}
		
		m_configServer.debugPrintln("refreshFromDSElement " + el.getIdentity().getName() +
		    " version=" + el.getIdentity().getVersion());
		    
		try
		{			
			// I must delete all the attributes, otherwise old attributes could stay
			super._clear(); //helps if an attribute is deleted in the directory service.
			m_metaAttributes = null;
			
			m_version = el.getIdentity().getReleaseVersion();
			
			m_creationTime = el.getIdentity().getCreationTimestamp();
	
			// get the attributeSet here
			IAttributeSet attrSet = el.getAttributes();
			HashMap m = attrSet.getAttributes();
			Iterator it = m.keySet().iterator();

			while (it.hasNext())
			{
				String key = (String)it.next();
				
				/* 
				 * If it is not a List, and it is supposed to not be loaded here,
				 * then skip this one.  Note that IAttributeList values are necessarily loaded
				 * 
				 * I am checking for aggregations since some template attributes only differ in 
				 * default values (e.g., TCP NIC vs. LU62 NIC).  
				 */
				if (key.equals("_MF_SYSTEM_ATTRIBUTES"))
				{
				    String annotation = (String)((IAttributeSet)m.get("_MF_SYSTEM_ATTRIBUTES")).getAttribute("TOOL_ANNOTATION");
				    if (annotation == null)
				    {
				        if (m_annotation != null)
				            m_annotation = null;
				        continue;
				    }
				    else
				    {
					    String tmpAnnotation = null, DELIMITER = "]]>", FIRST_DELIMITER = "<![CDATA[";
			            // Annotations are stored wrapped as "<![CDATA[" + text + "]]>"; the
			            // wrapper is removed here, and a value without the opening marker is used
			            // as it stands.
			            int startIndex = annotation.indexOf(FIRST_DELIMITER);
		                if (startIndex == -1)
		                {
		                    tmpAnnotation = annotation;
		                }
		                else
	                    {
	                        // Only the length of the closing marker is cut from the end; its text
	                        // is not checked. "<![CDATA[abc]]>" yields "abc", and a bare
	                        // "<![CDATA[]]>" yields the empty string.
	                        tmpAnnotation = annotation.substring(FIRST_DELIMITER.length());
	                        if (tmpAnnotation.length() == DELIMITER.length())
	                            tmpAnnotation = "";
	                        else
	                            tmpAnnotation = tmpAnnotation.substring(0, tmpAnnotation.length() - DELIMITER.length());
	                    }
	                    // The comparison uses the untrimmed text while the stored value is
	                    // trimmed, so surrounding whitespace can cause a repeat setAnnotation on
	                    // every refresh.
	                    if (!tmpAnnotation.equals(m_annotation))
	                    {
	                        this.setAnnotation(tmpAnnotation.trim());
	                    }
				    }
                }
				// Non-list attributes that come from the template are skipped so that they are
				// read through the prototype; IAttributeList values are always copied into this
				// element.
				if ((!(attrSet.getAttribute(key) instanceof IAttributeList)))
				{
					if (attrSet.getAttributeMetaData(key).isFromTemplate())
					{
						// check is needed since some attributes that differ only in default values
						// are from template
						continue;
					}
				}
				// The third argument false loads the value without marking the element modified,
				// because the data matches what the directory holds.
				put(key, attrSet.getAttribute(key),false);
			}
			
			// Now, for each of the attriute sets that are deleted in this as compared to the super 
			//(if it is a subclass), remove those items from this "in memory".
			
			String[] deletedList = attrSet.getDeletedAttributesInThisSubclassed();
			// A RemovedAttribute marker hides an attribute that this instance deleted relative to
			// its prototype, so a lookup does not fall through to the prototype value.
			for (int i=0;i<deletedList.length;i++)
			{
				put(deletedList[i], new RemovedAttribute(), false); //this is for internal use only, so no need to mark dirty
			}
			
			m_configServer.elementRefreshed(this);
		}
		catch (ConfigServiceRuntimeException ex)
		{
		    // Runtime failures raised while loading attributes are unwrapped to their linked
		    // checked exception, which is expected to be a ConfigServiceException.
		    throw (ConfigServiceException)ex.getLinkedException();
		}		
	}

	/**
	 * @see IBasicElement
	 */
	public Object clone()		
	{
		// The clone stays in the same folder as this element under a fresh GUID leaf, e.g.
		// "/Containers/a" becomes "/Containers/<guid>". A name with no '/' gives ndx -1, which
		// leaves an empty prefix.
		int ndx = m_name.lastIndexOf('/');
		String name = m_name.substring(0,ndx + 1);
		name = name + ConfigFactory.createGUID();
		return clone(m_configServer, name);
	}
	
    protected Object clone(ConfigServer cs, String name)		
    {
        ConfigElementImpl	clone=null;
        
        try
        {
        	clone = (ConfigElementImpl)super.clone(cs);
            
        	// The name is set without validateName, so callers must pass a well-formed name.
        	clone.m_name = name;
            
        	// A clone has never been stored, so it must be in NEW_STATE for doneUpdate to create
        	// it rather than merge it.
        	clone.m_state = NEW_STATE;//since this was copied from a regular element.

        	clone.m_blob = null;//not copied by design for clone.
        	clone.m_configPrototype = null;//not copied by design for clone
            // The ownership links must point at the clone after the deep copy, or its attribute
            // changes would be reported to the source element.
            clone.setOwner(clone);//required after deep copy in super.clone()
            
            cs.elementCreated(clone);
        }
        
        catch(ConfigServiceException ex)
        {   
            // A clone that fails after registration is unregistered so the server does not track a
            // half-built element. Failures during that cleanup are ignored so the original error
            // is the one reported.
            if (clone != null)
            {
                try
                {
                	cs.elementRemoved(clone);
                }
                catch (Exception ex2)
                {
                    
                }
            }
            
            ex.printStackTrace(System.err);
            throw new ConfigServiceRuntimeException("ce-clone-failed", ex);
        }
        return clone;       
    }
	
	/**
     * Clone the prototype instance with a new name.  The returned value is a new instance
     * of the same prototype ({@link IConfigPrototype#newInstance(java.lang.String)}).
     * <p>
     * The values of this instance are used to populate the newly cloned prototype instnace.
	 * 
	 * @param   newName	Name of new clone
	 * @return	A cloned prototype instance with all current values of the element.
	 * 
	 * @exception   ConfigServiceRuntimeException 	Error thrown during cloning
	 */
    public Object clonePrototypeInstance(String newName)
    {
        if (!isPrototypeInstance())
            throw new ConfigServiceRuntimeException("ce-clone-pi-not-pi");

        ConfigElementImpl	clone=null;
                
        try
        {
            // The server lock is held across creation and copying so that no other server
            // operation sees the instance half populated.
            synchronized(m_configServer)
            {
                clone = (ConfigElementImpl) getPrototype().newInstance(newName);
                
                // Populate the attributes.
                Iterator it = this._keySet().iterator();
                while(it.hasNext())
                {
                    Object key = it.next();
                    // Only values held locally in this element are copied; inherited prototype
                    // values reach the new instance through the shared prototype.
                    Object value = this._get(key);
                    
                    clone.put(key, value);
                }
                return clone;
            }
        }
        catch(ConfigServiceException ex)
        {   
            if (clone != null)
            {
                try
                {
                    m_configServer.elementRemoved(clone);
                }
                catch(Exception ex2)
                {
                }
            }
            
            throw new ConfigServiceRuntimeException("ce-clone-pi-failed", ex);
        }       
    }

    /**
     * @see IBasicElement
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        String className = getClass().getName();
        String shortClassName = className.substring(className.lastIndexOf(".")+1);
        
        sb.append(getName() + "  [" + shortClassName + "] =\n");

        sb.append("{\n");
        sb.append(toString(1, false));
        sb.append("}\n");
        
        return sb.toString();
    }

	/** 
	 * Was this element removed from the configuration server
	 * @see IBasicElement
	 */
	public boolean isRemoved()
	{
		// A deleted element also counts as removed.
		return (m_state == REMOVED_STATE || m_state == DELETED_STATE);
	}
	
	protected void setRemoved() throws ConfigServiceException
	{
		// The server is notified only once; it is expected to move the element to the removed
		// state.
		if (!isRemoved())
			m_configServer.elementRemoved(this);
	}
	
	public boolean isDeleted()
	{
		return (m_state == DELETED_STATE);
	}
	
	/**
	 * Has this element has been modified?
	 * 
	 * @see IBasicElement
	 */
	public boolean isModified()
	{
		// A new element counts as modified so that its first save writes it out in full.
		return (m_state == MODIFIED_STATE || m_state == NEW_STATE);
	}

	/**
	 * Set this element to be modified, so when it's saved, it'll get updated
	 */
	protected void setModified()
	{
		try {
			m_configServer.elementModified(this);
		} catch (ConfigServiceException e) {
		}
	}
	
	public boolean isNew()
	{
		// A local element is also reported as new.
		return (m_state == NEW_STATE || m_state == LOCAL_STATE);
	}
	
	public boolean isLocal()
	{
		return (m_state == LOCAL_STATE);
	}
	
	protected short getState()
	{
		synchronized (m_configServer)
		{
			return m_state;
		}
	}
	
	protected void setState(short state)
	{
		synchronized (m_configServer)
		{
			// STATES_DEBUG is indexed by the state value, so the state constants must stay 0 to 5
			// in that order.
			if (ConfigServer.DEBUG && state != m_state)
				m_configServer.debugPrintln("setState for "+this.getName()+
						" from("+STATES_DEBUG[m_state]+") to("+STATES_DEBUG[state]+")");

			m_state = state;
		}
	}

	/**
	 * On persistent store, what is the elements name.
	 * @return
	 */
	protected String getDirectoryElementName()
	{
		return m_dirElementName;
	}

	/**
	 * Set name of the element in the directory tree.
	 * @param name
	 */
	protected void setDirectoryElementName(String name)
	{
		m_dirElementName = name;
	}

	/**
	 * Return name of the element: this name is a fully qualifed name to the root of the tree, i.e. it
	 * starts at root ("/").
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Set the full name of the element.
	 * 
	 * Fully qualified names (FQNs) start at the root of the configuration tree and the names are
	 * separated by "/" characters, much like UNIX FQNs. For example: 
	 * <p>
	 * 		/Containers/myContainer
	 * <p>
	 * FQNs should use alphanumeric characters when naming nodes. 
	 * @param name
	 * @throws ConfigServiceException 
	 */
	public void setName(String name) throws ConfigServiceException
	{
	    try
	    {
			synchronized (m_configServer)
			{
				// Validation runs before the server is told of the rename; any failure, including
				// one from the server, leaves m_name unchanged and is wrapped as
				// ce-set-name-failed.
				ConfigElementImpl.validateName(name);

				m_configServer.elementRenamed(m_name,name,this);
	            
				m_name = name;
			}
	    }
	    catch(Exception e)
	    {
	        throw new ConfigServiceException("ce-set-name-failed", e);
	    }
	}

    /**
     * Rename the element by replacing the base part of its name.
     */
    protected void rename(String oldBaseName, String newBaseName) throws ConfigServiceException
    {
        if (!m_name.startsWith(oldBaseName))
            throw new ConfigServiceException("");

        // Only the prefix is replaced: with oldBaseName "/A" and newBaseName "/B", "/A/x" becomes
        // "/B/x". The match is on raw text, so "/AB/x" would also match "/A".
        String childName = m_name.substring(oldBaseName.length());
        
        m_name = newBaseName + childName;
    }
    
	public InputStream getInputStream() throws ConfigServiceException
	{
	    m_configServer.debugPrintln("ConfigElementImpl::getInputStream(" + m_name + ")");
	    
		boolean validStream = true;
		
		if (m_blob != null)
		{
			try 
			{
				// available() checks whether the stream is still open
				// if not, then it throws an exception
				m_blob.available();
			    // An open stream with nothing left, for example one already read to its end, is
			    // treated as stale and fetched from the server again.
			    if (m_blob.available() == 0)
			    {
			        validStream = false;
			    }
			} 
			catch (IOException e) 
			{
				validStream = false;
			}
		}
		
		if (m_blob == null || !validStream)
		{
			IBlob bb = m_configServer.getBlob(m_name);
			if (bb != null) m_blob = bb.getBlobStream();
		}

		return m_blob;
	}
	
	public void setInputStream(InputStream in) throws ConfigServiceException
	{
	    m_configServer.debugPrintln("ConfigElementImpl::setInputStream(" + m_name + ")");
	    
	    try
	    {
    		// replace current stream with copy of given stream
    	    ByteArrayOutputStream buff = new ByteArrayOutputStream(1024*4);
        	byte bytes[] = new byte[1024*4];
        	while (true)
        	{
        		// The whole input is buffered so that the caller's stream can be closed
        		// afterwards. The caller's stream is not closed here, and a null stream fails with
        		// ce-set-input-stream-failed.
        		int numRead = in.read ( bytes );
        		if (numRead < 0) break;
        	    buff.write(bytes, 0, numRead);
        	}
        	m_blob = new ByteArrayInputStream(buff.toByteArray());
        	buff.close();
        	
        	// Modified is set only after the copy has completed, so a failed read leaves the
        	// previous blob and state in place.
        	setModified();
	    }
	    catch(Exception e)
	    {
	        throw new ConfigServiceException("ce-set-input-stream-failed", e);
	    }
	}

	public IConfigPath[] getReferences() throws ConfigServiceException
	{
		return m_configServer.getReferences(m_name);
	}
	
	public boolean isMetaAttributesModified()
	{
	    return m_metaChanged;
	}
	
	public HashMap getMetaAttributes() throws ConfigServiceException
	{
	    
	    
		if (m_metaAttributes == null)
		{
		    // Get the meta attributes. The list can be null (valid in the 
		    // case when there is no metadata).  Cache this value in the element(once fetched).
			m_metaAttributes = Util.splitToolMetaAttributes(m_configServer.getMetaAttributes(m_name)); 
		}
		// A copy is returned so callers cannot change the cached map without going through
		// setMetaAttributes.
		return (m_metaAttributes != null) ? Util.mapToHashMap(m_metaAttributes) : null; //NOTE that we do not want to allow external mods.
		
	}

	public void setMetaAttributes(HashMap metaAttributes)
	{		
        // Null or empty maps are ignored, so metadata cannot be cleared through this method.
        if (metaAttributes == null || metaAttributes.isEmpty())
        { //ignore null map or empty map.
            return;
        }
		// The caller's map is kept by reference, not copied.
		m_metaAttributes = metaAttributes;
		/*
		 * This is a userland update, set the toModify to be true, so metadata 
		 * will get saved in the directory service.
		 */
		m_metaChanged = true;
		
		this.setModified();
	}
	
	/**
     * Returns the prototype instanced by this element, or null if this
     * element does not instance a prototype.
	 */
	public IConfigPrototype getPrototype()
	{
		return m_configPrototype;
	}

	/**
	 * Is this element an instance of a prototype?
	 */
	public boolean isPrototypeInstance()
	{
		return (m_configPrototype != null);
	}

	/**
	 * @see com.bradetec.mx.config.impl.AttributeMapImpl#getProtoMap()
	 */
	protected IAttributeMap getProtoMap()
	{
		return this.m_configPrototype;
	}

	/**
	 * @see com.bradetec.mx.config.IConfigElement#unshare()
	 */
	public void unshare() throws ConfigServiceException
	{
        if (!isPrototypeInstance()) {
            throw new ConfigServiceException("ce-unshare-failed");
        }

        m_configServer.unshareConfigElement(this);
	}
	
    /**
     * @see IConfigElement#createPrototype(String)
     */
	public IConfigPrototype  createPrototype(String name) throws ConfigServiceException
	{
		return new ConfigElementPrototype(name,this);
	}

	/**
	 * Return IBasicElement that represents that has configuration data. 
	 * @return
	 * @throws ConfigServiceException 
	 */
	protected IBasicElement doneUpdate() throws ConfigServiceException
	{		
		IDirElement dirEl = null;	

		if (m_name == null || m_name.length() == 0)
			throw new ConfigServiceException("ce-done-update-no-name");

		// A new element is built from scratch; a stored element instead has its changes merged
		// into the latest copy from the directory.
		if (isNew())
		{
			boolean isPrototype = this instanceof IConfigPrototype;
			String  superName = null;
			boolean isInstance = false;
			
			if (this.isPrototypeInstance())
			{
				dirEl = ElementFactory.createInstanceElement(this.m_dirElementName, this.m_type, this.m_version, this.getPrototype().getName());
				((ConfigElementImpl)this.getPrototype()).toAttributeSet(dirEl.getAttributes());
				isInstance = true;
			}
			else
			{
			    dirEl = ElementFactory.createElement(this.m_dirElementName, this.m_type, this.m_version, isPrototype);
			}

			toAttributeSet(dirEl.getAttributes(), isInstance);
			
			try
			{
                // Annotations are rejected for prototypes and prototype instances, and only plain
                // elements carry one.
                if ((m_annotation != null) &&
                        (isPrototypeInstance() || this instanceof IConfigPrototype))
                    throw new ConfigServiceException("ce-done-update-failed", new Object[]{m_name}, new Exception("Annotation are not supported for template and instances"));
	            
                addAnnotationToElement(dirEl);
                
				return dirEl.doneUpdate();                                                 				
			}
			catch(Exception e)
			{
				throw new ConfigServiceException("ce-done-update-failed", new Object[]{m_name}, e);
			}
		}
		else
		{
			//need to get the most current version of the element.
			dirEl = m_configServer.loadDirElement(m_dirElementName);

            if (dirEl == null)
                throw new ConfigServiceException("ce-done-update-element-removed", new Object[]{m_name});

            ((Identity)dirEl.getIdentity()).setName(m_name);
            
            IDirElement modifiedElement = ElementFactory.createElement(null,null,null);
            boolean isInstance = isPrototypeInstance();
            
			toAttributeSet(modifiedElement.getAttributes());
	
			try
			{
				MergeUtil.mergeModifications(dirEl, modifiedElement, isInstance);     
                if ((m_annotation != null) &&
                    (isPrototypeInstance() || this instanceof IConfigPrototype))
                    throw new ConfigServiceException("ce-done-update-failed", new Object[]{m_name}, new Exception("Annotations are not supported for template and instances"));
                addAnnotationToElement(dirEl);
				return dirEl.doneUpdate();                                                 				
			}
			catch(Exception e)
			{
				throw new ConfigServiceException("ce-done-update-failed", new Object[]{m_name}, e);
			}			
		}
	}

	public void refresh() throws ConfigServiceException
	{
		try
		{
			m_configServer.refreshElement(this);
			// The blob is dropped only after a successful refresh, so the next getInputStream
			// fetches it again.
			m_blob=null;
		} 
		catch (ConfigServiceException ex)
		{
		    // Only the "element is null" error from refreshFromDSElement means the element
		    // vanished; every other error is passed on to the caller.
		    if (!ex.getErrorKey().equals("ce-refresh-from-dse-ce-is-null"))
		        throw ex;

			// Could not refresh this element since it has been removed...
			setRemoved();
		}
	}
	
	public Set getSubElements() throws ConfigServiceException
	{
		Set refs = new HashSet();

		super.getSubElements(refs);
		
		// Elements of the prototype are included, so a prototype instance pulls in the prototype's
		// own sub-elements as well.
		if (m_configPrototype != null)
		{
			refs.add(m_configPrototype);
			ConfigElementImpl ce = (ConfigElementImpl) m_configPrototype;
			refs.addAll(ce.getSubElements());
		}
		return refs;
	}

	/**
	 * @return The directory portion from the fully qualified name.
	 */
	public String getDSDirectory()
	{
		// The trailing '/' is kept: "/Containers/my" gives "/Containers/".
		return (m_name != null) ? m_name.substring(0,m_name.lastIndexOf("/")+1) : null;
	}
	
	public IConfigServer getConfigServer()
	{
		return m_configServer;
	}
	
	protected static String validateName(String name) throws ConfigServiceException
	{
		String errMsg = null; 
		
		// Null and empty names are rejected at once. For the other checks only the last failing
		// rule is reported, though any failure rejects the name.
		if (name == null || name.length() <= 0)
			throw new ConfigServiceException("Name is invalid: Cannot be an empty string");

		if (name.charAt(0) != '/')
			errMsg = "Name does not begin with a '/'";
		
		// This test only looks at position 0, which the leading '/' check already covers, so a '$'
		// later in the name is accepted.
		if (name.indexOf("$") == 0)
			errMsg = "Cannot contain '$'";

		if (name.indexOf("\\") >= 0)
			errMsg = "Cannot contain '\\'";
		
		if (name.indexOf("::") >= 0)
			errMsg = "Cannot contain '::'";
		
		if (name.indexOf(".*.") >= 0)
			errMsg = "Cannot contain '.*.'";
		
		if (name.indexOf(".#.") >= 0)
			errMsg = "Cannot contain '.#.'";
		
		if (name.indexOf("<") >= 0)
			errMsg = "Cannot contain '<'";
		
		if (name.indexOf(">") >= 0)
			errMsg = "Cannot contain '>'";
		
		if (name.indexOf("&") >= 0)
			errMsg = "Cannot contain '&'";
		
		if (errMsg != null)
			throw new ConfigServiceException("Name is invalid: "+errMsg);
		
		return name;
	}
	
	public IConfigPath getAttributeName() {
	    return new ConfigPathImpl(m_name);
	}
	public long getCreationTime()
	{
		return m_creationTime;
	}
	
	public void setAnnotation(String annotation)
	{
		m_annotation = annotation;
		// A new element is already treated as modified, so it does not need to be marked again.
		if (getState() == NEW_STATE) 
		    return;
		setModified();
	}

	public String getAnnotation()
	{
	    return m_annotation;
	}

	private void addAnnotationToElement(IDirElement dirEl) throws ConfigException
	{
        IAttributeSet systemAttrSet = (IAttributeSet)dirEl.getAttributes().getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if (systemAttrSet == null)
            systemAttrSet = dirEl.getAttributes().createAttributeSet("_MF_SYSTEM_ATTRIBUTES");

        if (m_annotation == null)
        {
            // A null annotation deletes the stored value, so clearing the field also clears it in
            // the directory.
            systemAttrSet.deleteAttribute("TOOL_ANNOTATION");       	            
        }
        else
            systemAttrSet.setStringAttribute("TOOL_ANNOTATION", "<![CDATA[" + m_annotation + "]]>");	    
	}
}
