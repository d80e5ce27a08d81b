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

/** ConfigChange represents a notification
  * notifying clients a change that has occured in the configuration store.
  * There are two different types of notifications: element change
  * and naming change. Element change includes addition, modification (updating)
  * and replacement (updating). Naming change includes the addition/deletion of a folder,
  * deletion or renaming of an element, changing an element's meta attributes.
  */
public class ConfigChange extends EventObject
{
    /** Constant value used to indicate that a notification
      * for an element addition event.
      */
    public final static short ELEMENT_ADDED = 0;
    /** Constant value used to indicate that a notification
      * for an element update event.
      */
    public final static short ELEMENT_UPDATED = 1;
    /** Constant value used to indicate that a notification
      * for an element delete event.
      */
    public final static short ELEMENT_DELETED = 2;
    /** Constant value used to indicate that a notification
      * for an element replace event.
      */
    public final static short ELEMENT_REPLACED = 3;
    /** Constant value used to indicate that a notification
      * for an folder add event.
      */
    public final static short FOLDER_ADDED = 4;
    /** Constant value used to indicate that a notification
      * for an folder remove event.
      */
    public final static short FOLDER_DELETED = 5;
    /** Constant value used to indicate that a notification
      * for an element rename event.
      */
    public final static short RENAME = 6;
    /** Constant value used to indicate that a notification
      * for an element meta attributes change event.
      */
    public final static short META_ATTRIBUTES_CHANGE = 7;

    protected long m_version = -1L;
    protected short m_type;
    protected Object m_handback = null;
    protected Set m_newAttributeNames = new HashSet();
    protected Set m_modifiedAttributeNames = new HashSet();
    protected Set m_deletedAttributeNames = new HashSet();
    protected Map m_metaAttributes = new HashMap();
    protected String m_newName = null; // used for RENAME
    protected boolean m_isReleaseVersion = false;

    /**
     * Copies a change so another handback can be attached. The sets and the map are copied
     * shallowly into new containers, so changes to them do not affect the original.
     */
    public ConfigChange(ConfigChange partialChange, Object handback)
    {
        super(partialChange.source);
        this.m_version = partialChange.m_version;
        this.m_type = partialChange.m_type;

        this.m_newAttributeNames.addAll(partialChange.m_newAttributeNames);
        this.m_modifiedAttributeNames.addAll(partialChange.m_modifiedAttributeNames);
        this.m_deletedAttributeNames.addAll(partialChange.m_deletedAttributeNames);

        this.m_newName = partialChange.m_newName;
        this.m_metaAttributes.putAll(partialChange.m_metaAttributes);
        this.m_handback = handback;
        this.m_isReleaseVersion = partialChange.m_isReleaseVersion;
    }

    public ConfigChange(IElementChange mfChange, Object handback)
    {
        // The element name becomes the event source, which getName returns. The change type is
        // taken over unchanged from the element change.
        super(mfChange.getElement().getIdentity().getName());
        this.m_version = mfChange.getElement().getIdentity().getVersion();
        this.m_type = mfChange.getChangeType();
        this.m_handback = handback;
        parseElementChange(mfChange);
    }

    /**
     * This constructor leaves the attribute sets and meta map empty and the handback null.
     */
    public ConfigChange(String name, long version, short type)
    {
        super(name);
        this.m_version = version;
        this.m_type = type;
    }

    public ConfigChange(INamingNotification mfChange, Object handback) throws ConfigServiceException
    {
        super(mfChange.getName());
        // instanceof is tested in this order, so a notification implementing several of these
        // interfaces takes the first match. Unknown kinds throw, leaving no half-built change.
        if (mfChange instanceof IFolderCreateNotification)
            this.m_type = FOLDER_ADDED;
        else if (mfChange instanceof IFolderDeleteNotification)
            this.m_type = FOLDER_DELETED;
        else if (mfChange instanceof IRenameNotification)
        {
            this.m_type = RENAME;
            this.m_newName = ((IRenameNotification)mfChange).getNewName();
        }
        else if (mfChange instanceof IMetaAttributesChangeNotification)
        {
            this.m_type = META_ATTRIBUTES_CHANGE;
            Map metaAttributes = ((IMetaAttributesChangeNotification)mfChange).getAttributes();
            // Meta attributes are stored as returned by the split of tool meta attributes, not as
            // received.
            this.m_metaAttributes.putAll(Util.splitToolMetaAttributes(metaAttributes));
        }
        else if (mfChange instanceof IElementDeleteNotification)
            this.m_type = ELEMENT_DELETED;
        else
            throw new ConfigServiceException("cc-init-unknown-type", new Object[] { mfChange.getClass().getName() } );
        this.m_handback = handback;
    }

    protected final void parseElementChange(IElementChange mfChange)
    {
        IBasicElement basicElement = mfChange.getElement();
        // Non-delta elements leave all three attribute-name sets empty.
        if (basicElement instanceof IDeltaElement)
        {
            IDeltaElement deltaElement = (IDeltaElement)basicElement;
            Object deltaAttributes = deltaElement.getDeltaAttributes();
            if (deltaAttributes instanceof IDeltaAttributeSet)
            {
                parseDeltaAttributeSet((IDeltaAttributeSet)deltaAttributes, new ConfigPathImpl());
            }
            else
            {
                // a plain attribute set: treat every attribute as modified
                System.err.println("Delta element contains attribute set.");
                // Anything that is not a delta set is cast to a plain attribute set, and every
                // top-level name in it is counted as modified. Any other type throws
                // ClassCastException.
                IAttributeSet attrSet = (IAttributeSet)deltaAttributes;
                Iterator it = attrSet.getAttributes().keySet().iterator();
                while (it.hasNext())
                {
                    String attrName = (String)it.next();
                    this.m_modifiedAttributeNames.add(new ConfigPathImpl(attrName));
                }
            }
        }
    }

    protected void parseDeltaAttributeSet(IDeltaAttributeSet mfAttrSet, IConfigPath path)
    {
        String[] names;

        names = mfAttrSet.getDeletedAttributesNames();
        for (int i=0; i<names.length; ++i)
            this.m_deletedAttributeNames.add(new ConfigPathImpl(path).append(names[i]));

        names = mfAttrSet.getNewAttributesNames();
        for (int i=0; i<names.length; ++i)
        {
            Object value = null;
            try
            {
                value = mfAttrSet.getNewValue(names[i]);
            }
            catch (Exception e)
            {
                // A name whose new value cannot be read is skipped silently and appears in no set.
                continue;
            }
            // Nested delta sets are walked recursively under an extended path, so only the leaf
            // attribute names are recorded, never the container itself.
            if (value instanceof IDeltaAttributeSet)
                parseDeltaAttributeSet((IDeltaAttributeSet)value, new ConfigPathImpl(path).append(names[i]));
            else if (value instanceof IDeltaAttributeList)
                this.m_newAttributeNames.add(new ConfigPathImpl(path).append(names[i]));
            else
            {
                // a set holding only RELEASE_VERSION marks a release version change
                if (value instanceof IAttributeSet)
                {
                    IAttributeSet inner = (IAttributeSet)value;
                    Map attrs = inner.getAttributes();
                    // The flag is set when the value is a set with exactly one attribute and that
                    // attribute is RELEASE_VERSION. Once true it is never reset by later names,
                    // and the name is still recorded as new.
                    if (attrs.size() == 1 && attrs.get("RELEASE_VERSION") != null)
                    {
                        this.m_isReleaseVersion = true;
                    }
                }
                    
                this.m_newAttributeNames.add(new ConfigPathImpl(path).append(names[i]));
            }
        }

        names = mfAttrSet.getModifiedAttributesNames();
        for (int i=0; i<names.length; ++i)
        {
            Object value = null;
            try
            {
                value = mfAttrSet.getNewValue(names[i]);
            }
            catch (Exception e)
            {
                continue;
            }
            if (value instanceof IDeltaAttributeSet)
                parseDeltaAttributeSet((IDeltaAttributeSet)value, new ConfigPathImpl(path).append(names[i]));
            else if (value instanceof IDeltaAttributeList)
                this.m_modifiedAttributeNames.add(new ConfigPathImpl(path).append(names[i]));
            else
            {
                // a set holding only RELEASE_VERSION marks a release version change
                if (value instanceof IAttributeSet)
                {
                    IAttributeSet inner = (IAttributeSet)value;
                    Map attrs = inner.getAttributes();
                    // Same single-RELEASE_VERSION test as for new attributes; the name is still
                    // recorded as modified.
                    if (attrs.size() == 1 && attrs.get("RELEASE_VERSION") != null)
                    {
                        this.m_isReleaseVersion = true;
                    }
                }

                this.m_modifiedAttributeNames.add(new ConfigPathImpl(path).append(names[i]));
            }
        }
    }

    /** Returns the type of this change.
      * @return the constant value corresponding to the change type.
      * @see ELEMENT_ADDED, ELEMENT_UPDATED, ELEMENT_DELETED, ELEMENT_REPLACED,
      * FOLDER_ADDED, FOLDER_DELETED, RENAME, META_ATTRIBUTES_CHANGE
      */
    public short getChangeType()
    {
        return m_type;
    }

    /** Return the name of the old configuration element that was in the configuration store.
        * Use getNewName() to determine if the element has been renamed.
        */
    public String getName()
    {
        return (String)super.getSource();
    }

    /** Return the new name of the configuration element that was in the configuration store.
      * Only applies if the notification is for a rename operation.
      */
    public String getNewName()
    {
        return m_newName;
    }

    /** Returns the version of a configuration element that was in the configuration store.
      */
    public long getVersion()
    {
        return m_version;
    }

    public Set getNewAttributeNames()
    {
        // Returns the live set, not a copy, so callers can change this change's contents. The same
        // holds for the other set and map getters.
        return m_newAttributeNames;
    }

    public Set getModifiedAttributeNames()
    {
        return m_modifiedAttributeNames;
    }

    public Set getDeletedAttributeNames()
    {
        return m_deletedAttributeNames;
    }

    public Object getHandback()
    {
        return m_handback;
    }

    public Map getMetaAttributes()
    {
        return m_metaAttributes;
    }

    public boolean isReleaseVersion()
    {
        return m_isReleaseVersion;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("ConfigChange:\n");
        buf.append("{\n");
        buf.append("  Config Element Name:" + getName() + "\n");
        buf.append("  New Config Element Name:" + getNewName() + "\n");
        buf.append("  Config Element Version:" + getVersion() + "\n");
        buf.append("  Type:" + type2String(this.m_type) + "\n");
        buf.append("  Handback:" + this.m_handback + "\n");
        buf.append("  Is Release Version:" + this.m_isReleaseVersion + "\n");
        buf.append("  NewAttributeNames:\n");
        buf.append("  {\n");
        Iterator it = this.m_newAttributeNames.iterator();
        while (it.hasNext())
            buf.append("    ").append(it.next()).append("\n");
        buf.append("  }\n");
        buf.append("  ModifiedAttributeNames:\n");
        buf.append("  {\n");
        it = this.m_modifiedAttributeNames.iterator();
        while (it.hasNext())
            buf.append("    ").append(it.next()).append("\n");
        buf.append("  }\n");
        buf.append("  DeletedAttributeNames:\n");
        buf.append("  {\n");
        it = this.m_deletedAttributeNames.iterator();
        while (it.hasNext())
            buf.append("    ").append(it.next()).append("\n");
        buf.append("  }\n");
        buf.append("  MetaAttributes:\n");
        buf.append("  {\n");
        it = this.m_metaAttributes.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            buf.append("    ").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        buf.append("  }\n");
        buf.append("}\n");

        return buf.toString();
    }

    private String type2String(short s)
    {
        switch(s)
        {
        case ELEMENT_ADDED:
            return "ELEMENT_ADDED";

        case ELEMENT_UPDATED:
            return "ELEMENT_UPDATED";

        case ELEMENT_DELETED:
            return "ELEMENT_DELETED";

        case ELEMENT_REPLACED:
            return "ELEMENT_REPLACED";

        case FOLDER_ADDED:
            return "FOLDER_ADDED";

        case FOLDER_DELETED:
            return "FOLDER_DELETED";

        case RENAME:
            return "RENAME";

        case META_ATTRIBUTES_CHANGE:
            return "META_ATTRIBUTES_CHANGE";

        default:
            // An unknown type shows as an empty string in toString.
            return "";
        }
    }

}
