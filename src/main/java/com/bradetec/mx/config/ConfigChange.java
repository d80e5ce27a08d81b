package com.bradetec.mx.config;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementDeleteNotification;
import com.bradetec.mf.common.config.IFolderCreateNotification;
import com.bradetec.mf.common.config.IFolderDeleteNotification;
import com.bradetec.mf.common.config.IMetaAttributesChangeNotification;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mx.config.impl.ConfigPathImpl;
import com.bradetec.mx.config.impl.Util;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class representing an event that took place in the Config Service.
 * Instances of this class are sent to clients interested in receiving 
 * notifications regarding changes in the configuration via the 
 * <CODE>IConfigChangeListener</CODE> class
 *
 */
public class ConfigChange extends EventObject
{
    /**
     * The change represents a new element was added.
     */
    public static final short ELEMENT_ADDED = 0;
    
    /**
     * The change represents an updated element. 
     */
    public static final short ELEMENT_UPDATED = 1;

    /**
     * The change represents a deleted element.
     */
    public static final short ELEMENT_DELETED = 2;

    /**
     * The change represents a replaced element.
     */
    public static final short ELEMENT_REPLACED = 3;

    /**
     * The change represents a new folder was added
     */
    public static final short FOLDER_ADDED = 4;

    /**
     * The change represents a deleted folder
     */
    public static final short FOLDER_DELETED = 5;

    /**
     * The change represents a rename operation
     */
    public static final short RENAME = 6;

    /**
     * The change represents a meta attribute change. 
     */
    public static final short META_ATTRIBUTES_CHANGE = 7;

    /**
     * Stays -1 for changes built from naming notifications, which carry no version.
     */
    protected long m_version = -1;
    protected short m_type;
    protected Object m_handback = null;
    protected Set m_newAttributeNames = new HashSet();
    protected Set m_modifiedAttributeNames = new HashSet();
    protected Set m_deletedAttributeNames = new HashSet();
    protected Map m_metaAttributes = new HashMap();
    protected String m_newName = null;
	protected boolean m_isReleaseVersion = false;

    /**
     * Constructs a ConfigChange event that contains the same
     * information as the <CODE>changeRecord</CODE> argument, but
     * also contains the handback object as specified by the client.
     *
     * @param changeRecord the ConfigChange object to create the
     * new event from
     * @param handback the handback object as passed in by the client
     */
    public ConfigChange(ConfigChange changeRecord, Object handback)
    {
        // The copy takes new sets and a new map, so changes to this event's collections do not
        // touch the original record; the elements themselves are shared.
        super(changeRecord.source);

        this.m_version = changeRecord.m_version;
        this.m_type = changeRecord.m_type;
        this.m_newAttributeNames.addAll(changeRecord.m_newAttributeNames);
        this.m_modifiedAttributeNames.addAll(changeRecord.m_modifiedAttributeNames);
        this.m_deletedAttributeNames.addAll(changeRecord.m_deletedAttributeNames);
        this.m_newName = changeRecord.m_newName;
        this.m_metaAttributes.putAll(changeRecord.m_metaAttributes);
        this.m_handback = handback;
		this.m_isReleaseVersion = changeRecord.m_isReleaseVersion;
    }

    /**
     * Constructs a ConfigChange event that reflects an
     * <CODE>IElementChange</CODE> event that occurred in the
     * configuration service.
     *
     * @param elementChange the element change record to create
     * a ConfigChange event from
     * @param handback the handback object to associate with
     * the ConfigChange event
     */
    public ConfigChange(IElementChange elementChange, Object handback)
    {
        // The event source is the element name, which getName casts back to a String.
        super(elementChange.getElement().getIdentity().getName());
        this.m_version = elementChange.getElement().getIdentity().getVersion();
        
        this.m_type = elementChange.getChangeType();

        this.m_handback = handback;
        parseElementChange(elementChange);
    }

    /**
     * Constructs ConfigChange events from a set of specified
     * values
     */
    public ConfigChange(String name, long version, short type)
    {
        super(name);
        this.m_version = version;
        this.m_type = type;
    }

    /**
     * Constructs ConfigChange events such as Folder Creates,
     * renames, and delete notifications.
     *
     * @param namingNotification the notification to base the
     * created ConfigChange event upon
     * @param handback the handback object as set by the client
     */
    public ConfigChange(INamingNotification namingNotification, Object handback) throws ConfigServiceException
    {
        // The version stays -1 here, since naming notifications carry no element version.
        super(namingNotification.getName());


        if(namingNotification instanceof IFolderCreateNotification)
        {
            this.m_type = FOLDER_ADDED;
        }
        else if(namingNotification instanceof IFolderDeleteNotification)
        {
            this.m_type = FOLDER_DELETED;
        }
        else if(namingNotification instanceof IRenameNotification)
        {
            this.m_type = RENAME;
            IRenameNotification renameNotification = (IRenameNotification)namingNotification;
            this.m_newName = renameNotification.getNewName();
        }
        else if(namingNotification instanceof IMetaAttributesChangeNotification)
        {
        	this.m_type = META_ATTRIBUTES_CHANGE;
        	IMetaAttributesChangeNotification changeNotification = (IMetaAttributesChangeNotification)namingNotification;
        	HashMap toolAndPrivateAttributes = changeNotification.getAttributes();
			Map filteredAttributeMap = Util.splitToolMetaAttributes(toolAndPrivateAttributes);
			this.m_metaAttributes.putAll(filteredAttributeMap);
        }
        else if(namingNotification instanceof IElementDeleteNotification)
        {
            this.m_type = ELEMENT_DELETED;
        }
        else
        {
            // we don't know what type of naming notification this is
            throw new ConfigServiceException("cc-init-unknown-type", new Object[] { namingNotification.getClass().getName() });
        }

        this.m_handback = handback;
    }

    /**
     * Only delta elements give attribute names; for any other element all three name sets stay
     * empty.
     */
    protected void parseElementChange(IElementChange elementChange)
    {
        IBasicElement element = elementChange.getElement();
        if(element instanceof IDeltaElement)
        {
            Object attrSet =
                ((IDeltaElement)element).getDeltaAttributes();

            if(attrSet instanceof IDeltaAttributeSet)
            {
                parseDeltaAttributeSet((IDeltaAttributeSet)attrSet,
                    new ConfigPathImpl());
            }
            else
            {
                // When a full attribute set arrives in place of a delta, every top-level attribute
                // is reported as modified.
                System.err.println(
                    "Delta element contains attribute set.");

                Map attrMap = ((IAttributeSet)attrSet).getAttributes();

                for(Iterator it = attrMap.keySet().iterator(); it.hasNext();)
                {
                    String attrName = (String)it.next();
                    this.m_modifiedAttributeNames.add(
                        new ConfigPathImpl(attrName));
                }
            }
        }
    }

    /**
     * Walks nested delta sets recursively and records leaf names as paths under attrName; a nested
     * set "a" holding "b" gives the path a/b.
     */
    protected void parseDeltaAttributeSet(IDeltaAttributeSet deltaAttr,
        IConfigPath attrName)
    {
        String[] deletedNames = deltaAttr.getDeletedAttributesNames();
        for(int count = 0; count < deletedNames.length; count++)
        {
            // Each name gets a fresh copy of the parent path, because append could otherwise alter
            // the shared attrName.
            this.m_deletedAttributeNames.add(
                new ConfigPathImpl(attrName).append(deletedNames[count]));
        }

        String[] newNames = deltaAttr.getNewAttributesNames();
        for(int count = 0; count < newNames.length; count++)
        {
            Object value = null;

            try
            {
                value = deltaAttr.getNewValue(newNames[count]);
            }
            catch(Exception ex)
            {
                // attributes whose new value can't be read are skipped
                continue;
            }

            // A nested delta set is expanded into its child names, and the container's own name is
            // not recorded.
            if(value instanceof IDeltaAttributeSet)
            {
                parseDeltaAttributeSet((IDeltaAttributeSet)value,
                    new ConfigPathImpl(attrName).append(newNames[count]));
            }
            else if(value instanceof IDeltaAttributeList)
            {
                // Lists are recorded under their own name without going into their entries.
                this.m_newAttributeNames.add(
                        new ConfigPathImpl(attrName).append(newNames[count]));                
            }
            else
            {
            	// check whether we have release version flag
            	if ( value instanceof IAttributeSet )
				{
					Map attrs = ((IAttributeSet)value).getAttributes();
					
					// Only a set whose single attribute is RELEASE_VERSION marks the change as a
					// release-version change, and the flag is never cleared once set.
					if ( attrs.size() == 1 && attrs.get("RELEASE_VERSION") != null)
					{
						this.m_isReleaseVersion = true;
					}
				}
				
            	this.m_newAttributeNames.add(
                    new ConfigPathImpl(attrName).append(newNames[count]));
            }
        }

        String[] modifiedNames = deltaAttr.getModifiedAttributesNames();
        for(int count = 0; count < modifiedNames.length; count++)
        {
            Object value = null;

            try
            {
                // Modified attributes are read with getNewValue, the same accessor used for new
                // attributes.
                value = deltaAttr.getNewValue(modifiedNames[count]);
            }
            catch(Exception ex)
            {
                // attributes whose new value can't be read are skipped
                continue;
            }

            if(value instanceof IDeltaAttributeSet)
            {
                parseDeltaAttributeSet((IDeltaAttributeSet)value,
                    new ConfigPathImpl(attrName).append(modifiedNames[count]));
            }
            else if(value instanceof IDeltaAttributeList)
            {
                this.m_modifiedAttributeNames.add(
                    new ConfigPathImpl(attrName).append(modifiedNames[count]));
            }
            else
            {
				// check whether we have release version flag
				if ( value instanceof IAttributeSet )
				{
					Map attrs = ((IAttributeSet)value).getAttributes();
					
					if ( attrs.size() == 1 && attrs.get("RELEASE_VERSION") != null)
					{
						this.m_isReleaseVersion = true;
					}
				}
				
                this.m_modifiedAttributeNames.add(
                    new ConfigPathImpl(attrName).append(modifiedNames[count]));
            }
        }
    }

    /**
     * The change type of this ConfigChange object. The value returned
     * will be one of the static fields declared in this class
     *
     * @return short value representing the type of this config change
     */
    public short getChangeType()
    {
        return this.m_type;
    }

    /**
     * The name of the configuration element this change represents.
     *
     * @return String value representing the name of the changed element
     */
    public String getName()
    {
        // Safe only because every constructor passes a String name as the source.
        return (String)this.getSource();
    }

    /**
     * The new name of the configuration element this ConfigChange object
     * represents.  This method will only return a non-null value if the
     * change is of type RENAME.
     *
     * @return String value representing the new name of the changed element
     */
    public String getNewName()
    {
        return this.m_newName;
    }

    /**
     * The version of the configuration element this ConfigChange
     * object represents.
     *
     * @return long value representing the version of the changed element
     */
    public long getVersion()
    {
        return this.m_version;
    }

    /**
     * The set of newly added attributes of the configuration element.
     *
     * @return Set specifying the names of the newly added attributes to
     * the element
     */
    public Set getNewAttributeNames()
    {
        return this.m_newAttributeNames;
    }

    /**
     * The set of modified attributes of the configuration element.
     *
     * @return Set specifying the names of the modified attributes of the
     * element
     */
    public Set getModifiedAttributeNames()
    {
        return this.m_modifiedAttributeNames;
    }

    /**
     * The set of deleted attributes of the configuration element.
     *
     * @return Set specifying the names of the deleted attributes of the
     * element
     */
    public Set getDeletedAttributeNames()
    {
        return this.m_deletedAttributeNames;
    }

    /**
     * The optional handback object that was associated with this ConfigChange
     * event.
     *
     * @return Object that the client had set up in the ConfigService
     */
    public Object getHandback()
    {
        return this.m_handback;
    }
    
    /**
     * Returns the map of meta attributes associated with this change.
     * Returns an empty map if there are no meta attributes.
     *
     */
    public Map getMetaAttributes()
    {
        return this.m_metaAttributes;
    }

	/**
	 * Returns whether this change is caused by setting release version of 
	 * the element.
	 * 
	 * @return true if this change is caused by update of RELEASE_VERSION attribute,
	 * otherwise false.
	 */
	public boolean isReleaseVersion() {
		return m_isReleaseVersion;
	}

	/**
     * 
     * Overriding <code>toString</code> method for debugging purpose
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ConfigChange:\n");
        buffer.append("{\n");
        buffer.append("  Config Element Name:").append(
            getName()).append("\n");
        buffer.append("  New Config Element Name:").append(
            getNewName()).append("\n");
        buffer.append("  Config Element Version:").append(getVersion()).append(
            "\n");
        buffer.append("  Type:").append(type2String(m_type))
            .append("\n");
        buffer.append("  Handback:").append(m_handback).append(
            "\n");
		buffer.append("  Is Release Version:").append(
			m_isReleaseVersion).append("\n");
			
        buffer.append("  NewAttributeNames:\n");
        buffer.append("  {\n");
        for (Iterator it = m_newAttributeNames.iterator(); it.hasNext();)
        {
            buffer.append("    ").append(it.next()).append("\n");
        }
        buffer.append("  }\n");
        buffer.append("  ModifiedAttributeNames:\n");
        buffer.append("  {\n");
        for (Iterator it = m_modifiedAttributeNames.iterator(); it.hasNext();)
        {
            buffer.append("    ").append(it.next()).append("\n");
        }
        buffer.append("  }\n");
        buffer.append("  DeletedAttributeNames:\n");
        buffer.append("  {\n");
        for (Iterator it = m_deletedAttributeNames.iterator(); it.hasNext();)
        {
            buffer.append("    ").append(it.next()).append("\n");
        }
        buffer.append("  }\n");
        buffer.append("  MetaAttributes:\n");
        buffer.append("  {\n");
        for (Iterator it = m_metaAttributes.entrySet().iterator(); it.hasNext();)
        {
        	Map.Entry entry = (Map.Entry)it.next();
            buffer.append("    ").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        buffer.append("  }\n");

        buffer.append("}\n");

        return buffer.toString();
    }
    
    /**
     * Unknown type codes map to an empty string instead of failing, so toString always succeeds.
     */
    private String type2String(short type) 
    {
        switch(type) {
            case ELEMENT_ADDED:
                return "ELEMENT_ADDED";
                    case ELEMENT_DELETED:
                        return "ELEMENT_DELETED";
                    case ELEMENT_REPLACED:
                        return "ELEMENT_REPLACED";
                    case ELEMENT_UPDATED:
                        return "ELEMENT_UPDATED";
                    case FOLDER_ADDED:
                        return "FOLDER_ADDED";
                    case FOLDER_DELETED:
                        return "FOLDER_DELETED";
                    case RENAME:
                        return "RENAME";
                    case META_ATTRIBUTES_CHANGE:
                    	return "META_ATTRIBUTES_CHANGE";
                    default:
                        return "";
        }
    }
}
