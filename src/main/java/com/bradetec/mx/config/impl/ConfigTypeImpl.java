package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * This represents the configuration element type which is a specialized element
 * that defines the attributes for the configuration element of some particular
 * type.
 */
public class ConfigTypeImpl extends AttributeDescriptionImpl implements IConfigType
{

    /**
     * An empty name means the type is not registered in the type cache; the cache-handling methods
     * below skip it.
     */
    protected String m_name = "";

    protected String m_version = "";

    protected IConfigType m_super = null;

    protected InputStream m_inputStream = null;

    protected boolean m_isRemoved = false;

    protected boolean m_isNew = true;

    protected boolean m_isModified = false;

    protected static final String TYPE_NAME_PREFIX = "/mx/configTypes/";

    protected static final String SUPER_VERSION_ATTRIBUTE = "superVersion";

    protected static final String SUPER_ATTRIBUTE = "super";

    protected static final String IDENTITY_ELEMENT_TYPE_STRING = "MAConfigBeanTypeType";

    protected static final String INITIAL_VALUES = "initialValues";
    
    protected String m_initialValues = null;


    /**
     * Creates a fresh type; used for creating types from scratch.
     * 
     * @param name
     *                Name of the type
     * @param version
     *                Version of the type
     * @param configServer
     *                ConfigServer used servicing this type
     * @throws ConfigServiceException
     */
    protected ConfigTypeImpl(String name, String version, ConfigServer configServer)
        throws ConfigServiceException
    {
        super(configServer);
        try
        {
            m_name = name;
            m_version = version;
            if (!m_name.equals(""))
            {
                // Registers under name and version so the server can find this instance; a failure
                // here surfaces as ct-init-failed.
                m_configServer.getTypeCache().add(m_name, m_version, this);
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("ct-init-failed", e);
        }
    }

    /**
     * Creates a Type from its directory element.
     * 
     * @param element
     *                directory element used for loading fields
     * @param configServer
     *                ConfigServer which this Type belongs.
     * @throws ConfigServiceException
     */
    protected ConfigTypeImpl(IDirElement element, ConfigServer configServer)
        throws ConfigServiceException
    {

        // This constructor has no explicit super(configServer) call, so init must supply the
        // config server before the cache is used.
        try
        {
            init(element, configServer);
            if (!m_name.equals(""))
            {
                m_configServer.getTypeCache().add(m_name, m_version, this);
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("ct-init-failed", e);
        }
    }

    /**
     * load data into local representation from Type. This method is called during the constructor
     * and from the refresh() method.
     * 
     * @param dsElement
     *                identity element of the type bean
     * @param configServer
     *                ConfigServer which this Type belongs.
     * @throws ConfigServiceException
     */
    protected void init(IDirElement dsElement, ConfigServer configServer)
        throws ConfigServiceException
    {

        super.init(dsElement.getAttributes(), configServer);

        m_isNew = false;
        m_isModified = false;

        // the type name and version are encoded in the DS name of the type
        String dsName = dsElement.getIdentity().getName();
        // The version must be read before the name, because convertDSName2TypeName strips the
        // prefix built from it.
        m_version = dsElement.getIdentity().getReleaseVersion();
        m_name = convertDSName2TypeName(dsName, m_version);

        m_initialValues = (String) dsElement.getAttributes().getAttribute(INITIAL_VALUES);

        // The super type is stored as name and version Strings
        String m_superName;
        String m_superVersion;
        // The super type is loaded only when both its name and its version are stored; if either
        // is missing, m_super keeps its previous value.
        if (((m_superName = (String) dsElement.getAttributes().getAttribute(SUPER_ATTRIBUTE)) != null)
            && ((m_superVersion = (String) dsElement.getAttributes().getAttribute(
                SUPER_VERSION_ATTRIBUTE)) != null))
        {
            m_super = configServer.loadConfigType(m_superName, m_superVersion);
        }

    }

    /**
     * updates the data of a Type from a directory element. All local modifications are thrown
     * away.
     * 
     * @param element
     * @param configServer
     * @throws ConfigServiceException
     */
    void refreshFromDSElement(IDirElement element, ConfigServer configServer)
        throws ConfigServiceException
    {
        if (element == null)
        {
            throw new ConfigServiceException("ct-refresh-from-dse-ce-is-null");
        }

        init(element, configServer);
    }

    /**
     * Returns string describing this type.
     * 
     * @return dump of fields
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        String className = getClass().getName();
        className = className.substring(className.lastIndexOf(".") + 1);

        buf.append(getName() + ":" + getVersion() + "  [" + className + "] =\n");
        buf.append("{\n");
        buf.append(this.toString(1));
        buf.append("}\n");

        return buf.toString();
    }

    /**
     * AttributeDescription override; the returned clone must have a different name than the source.
     * 
     * @return clone
     */
    public Object clone()
    {
        try
        {
            ConfigTypeImpl rValue = (ConfigTypeImpl) super.clone();
            // The clone gets an empty name so it is not registered under the source's cache key;
            // it stays unsaved until it is given a name.
            rValue.m_inputStream = null;
            rValue.m_name = "";
            rValue.m_isNew = true;
            return rValue;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException("ct-clone-failed", e);
        }
    }

    /** 
     * @stereotype property
     * @supplierCardinality 1
     */
    public boolean isRemoved()
    {
        return m_isRemoved;
    }

    /**
     * Marks this type as removed
     * 
     * @exception ConfigServiceException
     */
    protected void setRemoved() throws ConfigServiceException
    {
        if (isRemoved())
        {
            return;
        }

        if (!m_name.equals(""))
        {
            // Removal from the cache happens once, because of the isRemoved guard above.
            m_configServer.getTypeCache().remove(m_name, getVersion());
        }
        m_isRemoved = true;
    }

    /**
     * @stereotype property
     * @supplierCardinality 1
     */
    public boolean isModified()
    {
        // A new type always counts as modified, even if no attribute has changed.
        return m_isModified || m_isNew;
    }

    /**
     * @stereotype property
     * @supplierCardinality 1
     */
    protected void setModified()
    {
        m_isModified = true;
    }

    /**
     * Indicates that this type has been created, but not saved
     * 
     * @return Is this type new
     * @stereotype property
     * @supplierCardinality 1
     */
    public boolean isNew()
    {
        return m_isNew;
    }
    
    /**
     * @stereotype property
     * @supplierCardinality 1
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @stereotype property
     * @supplierCardinality 1
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * @stereotype property
     * @supplierCardinality 1
     */
    public String getDSName()
    {
        return convertTypeName2DSName(m_name, getVersion());
    }

    /**
     * Retrieve current values for this type from the Configuration Server
     * 
     * @throws ConfigServiceException
     */
    public void refresh() throws ConfigServiceException
    {
        try
        {
            m_configServer.refreshType(this);
        }
        catch (ConfigServiceException cse)
        {
            // a missing directory element marks the type as removed
            if (cse.getErrorKey().equals("ct-refresh-from-dse-ce-is-null"))
            {
                this.setRemoved();
            }
            else
            {
                throw cse;
            }
        }
    }

    /**
     * @stereotype property
     * @supplierCardinality 1
     * @param name
     *                name for this type
     */
    public void setName(String name) throws ConfigServiceException
    {
        try
        {
            // Compares by reference, not equals, so an empty name built at runtime still passes
            // this check and is cached. The new key is added before the old one is removed, so a
            // failed add leaves the old entry intact.
            if (name != "")
            {
                m_configServer.getTypeCache().add(name, m_version, this);
            }

            if (m_name != "" && (m_name == null || !m_name.equals(name)))
            {
                m_configServer.getTypeCache().remove(m_name, m_version);
            }
            m_name = name;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("ct-set-name-failed", e);
        }
    }

    /**
     * @stereotype property
     * @supplierCardinality 1
     * @param version
     *                version for this type
     */
    public void setVersion(String version) throws ConfigServiceException
    {
        try
        {

            if (m_name != "")
            {
                // Adds before removing, so the type stays reachable under one of the keys if the
                // add throws.
                m_configServer.getTypeCache().add(m_name, version, this);
                if (m_version == null || !m_version.equals(version))
                {
                    m_configServer.getTypeCache().remove(m_name, m_version);
                }
            }
            m_version = version;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("ct-set-version-failed", e);
        }
    }

    public IConfigType getSuper()
    {
        return m_super;
    }

    protected void setSuper(IConfigType s) throws ConfigServiceException
    {
        m_super = s;
    }
    
    public void setInitialValues(String values) 
    {
        setInitialValues(values, true);
    }

    void setInitialValues(String values, boolean markModified) 
    {
        m_initialValues = values;
        if (markModified)
        {
            this.setModified();
        }
    }
    

    /**
     * Does this type have initial values.
     * 
     * @return returns true if there are initial values
     */
    public boolean hasInitialValues() 
    {
        return m_initialValues != null;
    }


    /* Iterates over attributes and initial value overrides and
     * applies appropriate values to bean.
     */
    public void applyInitialValuesTo(IConfigBean bean) throws ConfigServiceException
    {
        InitialValuesImpl.apply(bean, m_initialValues);
    }
    
    public void toAttributeSet(IAttributeSet attrSet)
    {
        super.toAttributeSet(attrSet);
        if (m_super != null)
        {
            try
            {
                attrSet.setStringAttribute(SUPER_ATTRIBUTE, m_super.getName());
                attrSet.setStringAttribute(SUPER_VERSION_ATTRIBUTE, m_super.getVersion());
            }
            catch (Exception e)
            {
                throw new ConfigServiceRuntimeException("ct-to-attr-set-failed", e);
            }
        }
        if (m_initialValues != null)
        {
            try
            {
                attrSet.setStringAttribute(INITIAL_VALUES, m_initialValues);
            }
            catch (Exception e)
            {
                throw new ConfigServiceRuntimeException("ct-to-attr-set-failed", e);
            }
        }

    }

    /**
     * Saves the target type to the Configuration Server
     * 
     * @return saved type
     * @throws ConfigServiceException
     */
    public IBasicElement doneUpdate() throws ConfigServiceException
    {

        IBasicElement saveElement = null;
        // A nameless type cannot be saved, because its directory name is derived from the name.
        if (m_name == null || m_name.length() == 0)
        {
            throw new ConfigServiceException("ce-done-update-no-name");
        }
        if (isNew())
        {
            IDirElement dsElement = ElementFactory.createElement(
                convertTypeName2DSName(m_name, m_version), IDENTITY_ELEMENT_TYPE_STRING,
                m_version);
            this.toAttributeSet(dsElement.getAttributes());
            try
            {
                saveElement = dsElement.doneUpdate();
            }
            catch (Exception e)
            {

                throw new ConfigServiceException("ce-done-update-failed", e);
            }
        }
        else
        {
            IDirElement dsElement = m_configServer.loadDirTypeElement(
                convertTypeName2DSName(m_name, m_version));
            // Attributes are written into a writable clone, and only the differences are merged
            // back into the loaded element before saving.
            IDirElement writableClone = (IDirElement) dsElement.createWritableClone();
            this.toAttributeSet(writableClone.getAttributes());
            try
            {

                MergeUtil.mergeModifications(dsElement, writableClone);
                saveElement = dsElement.doneUpdate();
            }
            catch (Exception e)
            {
                throw new ConfigServiceException("ce-done-update-failed", e);
            }
        }

        // The flags are cleared only after a successful save; a failure throws first and leaves
        // them set.
        m_isModified = false;
        m_isNew = false;
        return saveElement;
    }

    protected IDirElement getNextVersion(INextVersionToken oldVersion)
    {
        return null;
    }

    public Set getSubElements() throws ConfigServiceException
    {
        return new HashSet();
    }

    public String getDSDirectory()
    {
        return TYPE_NAME_PREFIX + getVersion() + "/";
    }

    public static String convertTypeName2DSName(String typeName, String version)
    {
        // For example, type "Broker" at version "100" becomes "/mx/configTypes/100/Broker".
        return TYPE_NAME_PREFIX + version + "/" + typeName;

    }

    public static String convertDSName2TypeName(String dsName, String version)
    {
        String dirName = TYPE_NAME_PREFIX + version + "/";
        // Assumes dsName starts with the prefix for this version; no check is made, and only the
        // prefix's length is removed.
        return dsName.substring(dirName.length());
    }

    public IConfigServer getConfigServer()
    {
        return m_configServer;
    }

}
