/*
 * Describes one configuration attribute: the Java class its values must have, a free-text
 * description, a map of properties that hold XML Schema facets, and nested attribute descriptions.
 * init loads an instance from an IAttributeSet and toAttributeSet writes it back under the same
 * four keys. buildSimpleType turns the facet properties into an anonymous Xerces simple type
 * restriction. Both validate methods build it lazily, cache it in m_xsSimpleType, and use it to
 * check a value or to parse text into a typed Java object. setProperty and removeProperty clear
 * that cache, and setOwner ties this description and its nested ones to an owning config type,
 * which property changes mark as modified.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.xerces.impl.dv.InvalidDatatypeFacetException;
import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.SchemaDVFactory;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSFacets;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.dv.util.HexBin;
import org.apache.xerces.impl.validation.ValidationState;

public class AttributeDescriptionImpl implements IAttributeDescription
{
    protected IConfigType m_owner = null;  // owning config type
    protected String m_description = null;  // description of this attribute
    /**
     * Class that validated values must be instances of; stays null until init finds a type
     * attribute or setType is called.
     */
    protected Class m_type = null;
    /**
     * Properties keyed by names such as mx.config.length; buildSimpleType reads its facets from
     * here.
     */
    protected PropertyMapImpl m_properties = null;
    /**
     * Nested descriptions; setOwner passes the same owner down to them.
     */
    protected AttributeDescriptionMapImpl m_attributeDescriptions = null;
    /**
     * Built on demand by the validate methods and reset to null whenever a property changes, so it
     * always reflects the current facets once rebuilt.
     */
    protected XSSimpleType m_xsSimpleType = null;  // cached simple type object
    /**
     * Handed to both maps and to each ConfigReference that validate(String) creates.
     */
    protected ConfigServer m_configServer = null;
    
    /**
     * These keys are shared by init and toAttributeSet; renaming one breaks reading back
     * previously written attribute sets.
     */
    protected static final String TYPE_ATTRIBUTE = "type";
    protected static final String PROPERTIES_ATTRIBUTE = "properties";    

    protected static final String ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE = "attributeDescriptions";
    
    protected static final String DESCRIPTION_ATTRIBUTE = "description";


    /**
     * Leaves every field null, so init must run before use: several methods below dereference
     * m_properties or m_attributeDescriptions without a null check.
     */
    protected AttributeDescriptionImpl()
    {
    }


    /**
     * Constructor
     */
    protected AttributeDescriptionImpl(ConfigServer csc)
    {
        m_configServer = csc;
        // Both maps start empty; the description and type stay null until set.
        m_attributeDescriptions = new AttributeDescriptionMapImpl(m_configServer);
        m_properties = new PropertyMapImpl(m_configServer);        
    }


    /**
     * Constructor
     * 
     * @param source IAttributeSet
     * @param csc ConfigServer
     */
    protected AttributeDescriptionImpl(IAttributeSet source, ConfigServer csc)
    {
        // All state, including the server, comes from init.
        init(source, csc);
    }
    
    @SuppressWarnings("unchecked")
	protected void init(IAttributeSet source, ConfigServer csc)
    {
        try
        {
            m_configServer = csc;
            // A missing nested set is created in source rather than left null, so both maps are
            // always built over a real set.
            IAttributeSet attrAttrs = (IAttributeSet) source.getAttribute(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE);
            if (attrAttrs == null)
            {
                attrAttrs = source.createAttributeSet(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE);
            }
            m_attributeDescriptions = new AttributeDescriptionMapImpl(attrAttrs, m_configServer);

            IAttributeSet propAttrs = (IAttributeSet) source.getAttribute(PROPERTIES_ATTRIBUTE);
            if (propAttrs == null)
            {
                propAttrs = source.createAttributeSet(PROPERTIES_ATTRIBUTE);
            }
            m_properties = new PropertyMapImpl(propAttrs, m_configServer);
            
            m_description = (java.lang.String) source.getAttribute(DESCRIPTION_ATTRIBUTE);
            
            // The type is stored as a fully qualified class name and loaded with Class.forName, so
            // an unknown name raises ClassNotFoundException.
            String cls = (java.lang.String) source.getAttribute(TYPE_ATTRIBUTE);
            if (cls != null)
            {
                m_type = Class.forName(cls);
            }
        }
        catch (Exception ex)
        {
            // Every failure in init, including a ClassCastException when a stored attribute has an
            // unexpected kind, becomes an unchecked exception with key ad-init-failed.
            throw new ConfigServiceRuntimeException("ad-init-failed", ex);
        }
    }

    /**
     * Provides a formatted String representation of the IAttributeDescription.
     */
    public java.lang.String toString()
    {
        return toString(0);
    }

    /**
     * Provides a formatted String representation of the IAttributeDescription.
     */
    public java.lang.String toString(int indent)
    {
        StringBuffer sb = new StringBuffer();

        // Each indent level is four spaces; nested maps are printed at indent+2 so their entries
        // sit one level inside the braces written here.
        StringBuffer indentBuf = new StringBuffer();
        for (int i=0; i<indent; i++)
        {
            indentBuf.append("    ");
        }

        String prepend = indentBuf.toString();

        String typeName = getType().getName();
        // Keeps only the simple class name, e.g. "java.lang.Integer" becomes "Integer"; for a name
        // without a dot, lastIndexOf returns -1 and the whole name stays.
        typeName = typeName.substring(typeName.lastIndexOf(".") + 1);
        // The header line gets no indent prefix; the caller has already positioned it.
        sb.append("[" + typeName + "] =\n");
        sb.append(prepend).append("{\n");

        if (getDescription() != null)
            sb.append(prepend).append("    ").append("description = " + getDescription() + "\n");

        // The properties and attributes sections are left out entirely when their maps are empty.
        if (m_properties.size() > 0)
        {
            sb.append(prepend).append("    ").append("properties =\n");
            sb.append(prepend).append("    ").append("{\n");
            sb.append(m_properties.toString(indent+2));
            sb.append(prepend).append("    ").append("}\n");
        }

        if (getAttributeDescriptions().size() > 0)
        {
            sb.append(prepend).append("    ").append("attributes =\n");
            sb.append(prepend).append("    ").append("{\n");
            sb.append(getAttributeDescriptions().toString(indent+2));
            sb.append(prepend).append("    ").append("}\n");
        }

        sb.append(prepend).append("}\n");

        return sb.toString();
    }

    /**
     * Returns a clone of this AttributeDescriptionImpl.
     */
    @Override
	public java.lang.Object clone()
    {
        try
        {
            // Object.clone gives a shallow copy, so the two maps are replaced with their own
            // clones to keep the copy from sharing them with this instance.
            AttributeDescriptionImpl copy = (AttributeDescriptionImpl) super.clone();
            // The copy starts unowned, so setOwner can attach it to another type without tripping
            // the already-owned check.
            copy.m_owner = null;
            copy.m_properties = (PropertyMapImpl) m_properties.clone();
            copy.m_attributeDescriptions = (AttributeDescriptionMapImpl) m_attributeDescriptions.clone();
            m_xsSimpleType = null;
            return copy;
        }
        catch (java.lang.CloneNotSupportedException ex)
        {
            // Wraps the checked exception so clone can keep the Object.clone signature without a
            // throws clause.
            throw new ConfigServiceRuntimeException("ad-clone-failed", ex);
        }
    }

    // =================================================================================================================
    // IAttributeDescription interface methods
    // =================================================================================================================

    public java.lang.String getDescription()
    {
        return m_description;
    }

    public void setDescription(java.lang.String description)
    {
        this.m_description = description;
    }

    public Class getType()
    {
        return m_type;
    }

    public void setType(Class type)
    {
        // Null is refused, so once a type is set this method can never clear it.
        if (type == null)
        {
            throw new ConfigServiceRuntimeException("ad-set-type-is-null");
        }

        m_type = type;
    }

    public java.lang.Object getProperty(java.lang.String name)
    {
        // Returns null rather than failing when the properties map was never created.
        return (m_properties != null ? m_properties.getProperty(name) : null);
    }

    public void setProperty(java.lang.String name, java.lang.Object value) throws ConfigServiceException
    {
        if (m_properties != null)
        {
            m_properties.setProperty(name, value);
            // Any property may be a facet, so the cached simple type is dropped and the next
            // validate call rebuilds it.
            m_xsSimpleType = null;

            // mark the owning type as modified
            if (m_owner != null)
            {
                ((ConfigTypeImpl) m_owner).setModified();
            }
        }
    }

    public java.lang.Object removeProperty(java.lang.String name) throws ConfigServiceException
    {
        if (m_properties != null)
        {
            // The cached type is cleared even when nothing was removed, but the owner is marked
            // modified only when a value was actually removed.
            Object o = m_properties.removeProperty(name);
            m_xsSimpleType = null;

            // mark the owning type as modified
            if (m_owner != null && o != null)
            {
                ((ConfigTypeImpl) m_owner).setModified();
            }

            return o;
        }
        else
        {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
	public Set getPropertyNames()
    {
        return m_properties.getPropertyNames();
    }

    /**
     * Returns the map object this description itself uses, so changes made through it affect this
     * description directly.
     */
    public AttributeDescriptionMapImpl getAttributeDescriptions()
    {
        return m_attributeDescriptions;
    }

    /**
     * This and the following name- and path-based methods forward straight to the nested map,
     * which does the lookup and path handling.
     */
    public IAttributeDescription getAttributeDescription(java.lang.String name)
    {
        return m_attributeDescriptions.getAttributeDescription(name);
    }

    public void setAttributeDescription(java.lang.String name, IAttributeDescription ad)
            throws ConfigServiceException
    {
        m_attributeDescriptions.setAttributeDescription(name, ad);
    }

    public IAttributeDescription removeAttributeDescription(java.lang.String name)
            throws ConfigServiceException
    {
        return m_attributeDescriptions.removeAttributeDescription(name);
    }

    @SuppressWarnings("unchecked")
	public Set getAttributeDescriptionNames()
    {
        return m_attributeDescriptions.getAttributeDescriptionNames();
    }

    public IAttributeDescription getAttributeDescription(IConfigPath path)
    {
        return m_attributeDescriptions.getAttributeDescription(path);
    }

    public void setAttributeDescription(IConfigPath path, IAttributeDescription ad)
            throws ConfigServiceException
    {
        m_attributeDescriptions.setAttributeDescription(path, ad);
    }

    public IAttributeDescription removeAttributeDescription(IConfigPath path)
            throws ConfigServiceException
    {
        return m_attributeDescriptions.removeAttributeDescription(path);
    }

    /**
     * Does not work on IAttributeList and IAttributeMap objects.
     */
    public void validate(java.lang.Object value) throws ConfigServiceException
    {
        // The simple type is built before the null check, so a description without
        // mx.config.simpleTypeName fails here, with a wrapped build error, even for a null value.
        if (m_xsSimpleType == null)
        {
            m_xsSimpleType = buildSimpleType();
        }
        if (value == null)
        {
            throw new ConfigAttributeException(null, "config-attr-val-is-null");
        }
        
        // Map and list attributes are refused outright; only single values are checked against the
        // atomic simple type.
        if (m_type == IAttributeMap.class || m_type == IAttributeList.class)
        {
            throw new ConfigAttributeException(null, "config-attr-val-can-not-validate",
                                            new Object[]{value, m_type.getName()});
        }

        // Check the type
        if (value instanceof ConfigReference)
        {
            // A ConfigReference is accepted only when the declared type is IConfigElement; it is
            // not tested with isInstance.
            if (m_type != IConfigElement.class)
            {
                throw new ConfigAttributeException(null, "config-attr-val-incorrect-type", 
                                                new Object[]{value, IConfigElement.class.getName(), m_type.getName()});
            }
        }
        else if (!m_type.isInstance(value))
        {
            // For example, with m_type Integer a Long value of 5 fails isInstance and is reported
            // with the value, "java.lang.Long" and "java.lang.Integer".
            throw new ConfigAttributeException(null, "config-attr-val-incorrect-type", 
                                            new Object[]{value, value.getClass().getName(), m_type.getName()});
        }

        try
        {
            // Check the content
            ValidatedInfo info = new ValidatedInfo();
            // The content check runs on the text form produced by Util.toString; the ValidatedInfo
            // is discarded and only a thrown exception matters.
            String val = Util.toString(value);
            m_xsSimpleType.validate(val, new ValidationState(), info);
        }
        catch (InvalidDatatypeValueException ex)
        {
            // Passes Xerces's message key and arguments on unchanged, keeping the original
            // exception as the cause.
            throw new ConfigTypeException(ex.getKey(), ex.getArgs(), ex);
        }
    }

    /**
     * Does not work on IAttributeList and IAttributeMap objects.
     */
    public Object validate(String content) throws ConfigServiceException 
    {
        if (m_xsSimpleType == null)
        {
            m_xsSimpleType = buildSimpleType();
        }

        if (content == null)
        {
            // Unlike validate(Object), a null content raises the checked ConfigServiceException
            // rather than ConfigAttributeException.
            throw new ConfigServiceException("ad-validate-content-is-null", new Object[]{content});
        }
        
        Object resultObject = null;

        if (m_type == IAttributeMap.class || m_type == IAttributeList.class)
        {
            throw new ConfigServiceException("ad-validate-content-invalid-type");
        }
        
        try
        {
            // Xerces returns its own actual-value object; the branches below convert it to the
            // declared Java type, and any other declared type returns it unchanged.
            resultObject = m_xsSimpleType.validate(content, new ValidationState(), new ValidatedInfo());
            if (getType() == Integer.class)
            {
                
                // convert objects which don't quite match their supported classes
                BigDecimal decimal = new BigDecimal(resultObject.toString());
                // E.g. content "42" goes through BigDecimal 42 to Integer 42; intValue drops any
                // fraction and keeps only the low 32 bits, so "4294967297" (2^32+1) yields 1.
                resultObject = new Integer(decimal.intValue());
                                
            }
            else if (getType() == Long.class)
            {
                
                // convert objects which don't quite match their supported classes
                BigDecimal decimal = new BigDecimal(resultObject.toString());
                // Same path as Integer, but intValue becomes longValue, so only values beyond 64
                // bits lose their high-order bits.
                resultObject = new Long(decimal.longValue());
                
            }
            else if (getType() == BigDecimal.class)
            {
                
                // convert objects which don't quite match their supported classes
                resultObject = new BigDecimal(resultObject.toString());
                
            }
            else if (getType() == IConfigElement.class)
            {
                // Element references are stored as text; the validated string is converted by
                // Util.url2Name and wrapped in a ConfigReference bound to this server.
                resultObject = new ConfigReference(Util.url2Name((String)resultObject), m_configServer);
            }
            else if (getType() == byte[].class)
            {
                // Decodes the hexBinary value from its hex text form into raw bytes.
                resultObject = HexBin.decode(resultObject.toString());
            }
            else if (getType() == Date.class)
            {
                // For dates the Xerces value is cast to int[] and handed to Util.convertToDate.
                resultObject = Util.convertToDate((int[])resultObject);
            }
        }
        catch (InvalidDatatypeValueException ex)
        {
            throw new ConfigTypeException(ex.getKey(), ex.getArgs(), ex);
        }

        return resultObject;
    }
    
    
    public void toAttributeSet(IAttributeSet attributeSet)
    {
        try
        {
            IAttributeSet cpy;

            // DESCRIPTION_ATTRIBUTE
            attributeSet.setStringAttribute(DESCRIPTION_ATTRIBUTE, getDescription());

            // TYPE attribute
            if (getType() != null)
            {
                attributeSet.setStringAttribute(TYPE_ATTRIBUTE, getType().getName());
            }

            // PROPERTIES attribute
            cpy = attributeSet.createAttributeSet(PROPERTIES_ATTRIBUTE);
            m_properties.toAttributeSet(cpy);

            // ATTRIBUTES attribute
            cpy = attributeSet.createAttributeSet(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE);
            m_attributeDescriptions.toAttributeSet(cpy);
        }
        catch (Exception ex)
        {
            // Any failure while writing is turned into an unchecked exception, as in init.
            throw new ConfigServiceRuntimeException("ad-to-attr-set-failed", ex);
        }
    }
    // =================================================================================================================
    // Helper methods
    // =================================================================================================================

  
    /**
     * Builds an anonymous restriction of the atomic base type named by the properties,
     * applying every facet that is present in the properties.
     */
    protected XSSimpleType buildSimpleType() throws ConfigServiceException 
    {
        try
        {
            // The base type name is mandatory; without it no restriction can be derived.
            Object obj = m_properties.getProperty("mx.config.simpleTypeName");
            if (obj == null)
                throw new ConfigServiceException("ad-build-simple-type-not-atomic");
                
            String baseTypeName = (String) obj;

            XSSimpleType baseXSSimpleType = null;

            baseXSSimpleType = SchemaDVFactory.getInstance().getBuiltInType(baseTypeName);
            // Anonymous restriction with no name, no namespace and final flags 0, derived from the
            // built-in base type.
            XSSimpleType anonXSSimpleType = SchemaDVFactory.getInstance().createTypeRestriction(
                                                                          null, null, (short) 0, baseXSSimpleType, null);
            XSFacets xsFacets = new XSFacets();
            // Bit mask of FACET_* flags; each facet field set below is paired with its bit, and
            // the mask tells applyFacets which fields to use.
            short presentFacets = 0;

            // ===========================================================================================================
            // whiteSpace
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.whiteSpace");
            if (obj != null)    // Set whiteSpace facet
            {
                // Numeric facet properties must be Long; any other kind throws ClassCastException,
                // which the last catch reports as ad-build-simple-type-failed.
                xsFacets.whiteSpace = ((Long) obj).shortValue();
                presentFacets |= XSSimpleType.FACET_WHITESPACE;
            }

            // ===========================================================================================================
            // length
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.length");
            if (obj != null)    // Set length facet
            {
                xsFacets.length = ((Long) obj).intValue();
                presentFacets |= XSSimpleType.FACET_LENGTH;
            }

            // ===========================================================================================================
            // minLength
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.minLength");
            if (obj != null)    // Set minLength facet
            {
                xsFacets.minLength = ((Long) obj).intValue();
                presentFacets |= XSSimpleType.FACET_MINLENGTH;
            }

            // ===========================================================================================================
            // maxLength
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.maxLength");
            if (obj != null)    // Set maxLength facet
            {
                xsFacets.maxLength = ((Long) obj).intValue();
                presentFacets |= XSSimpleType.FACET_MAXLENGTH;
            }

            // ===========================================================================================================
            // totalDigits
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.totalDigits");
            if (obj != null)    // Set totalDigits facet
            {
                xsFacets.totalDigits = ((Long) obj).intValue();
                presentFacets |= XSSimpleType.FACET_TOTALDIGITS;
            }

            // ===========================================================================================================
            // fractionDigits
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.fractionDigits");
            if (obj != null)    // Set fractionDigits facet
            {
                xsFacets.fractionDigits = ((Long) obj).intValue();
                presentFacets |= XSSimpleType.FACET_FRACTIONDIGITS;
            }

            // ===========================================================================================================
            // pattern
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.pattern");
            if (obj != null)    // Set pattern facet
            {
                // The pattern property is a list of maps, each holding its regular expression
                // under mx.config.regex.pattern.
                AttributeListImpl patterns = (AttributeListImpl) obj;
                for (ListIterator li = patterns.listIterator(); li.hasNext();)
                {
                    AttributeMapImpl pattern = (AttributeMapImpl) li.next();                    
                    
                    if (xsFacets.pattern == null)
                    {
                        xsFacets.pattern = (String) pattern.getAttribute("mx.config.regex.pattern");
                    }
                    else
                    {
                        // Several pattern entries are joined into a single regular expression with
                        // "|", so a value passes if it matches any one of them; for example "a+"
                        // and "[0-9]+" become "a+|[0-9]+".
                        xsFacets.pattern = xsFacets.pattern + "|" + (String) pattern.getAttribute("mx.config.regex.pattern");
                    }
                }

                presentFacets |= XSSimpleType.FACET_PATTERN;
            }

            // ===========================================================================================================
            // enumeration
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.enumeration");
            if (obj != null)    // Set enumeration facet
            {
                AttributeListImpl enumeration = (AttributeListImpl) obj;
                for (ListIterator li = enumeration.listIterator(); li.hasNext();)
                {
                    // Enumeration entries must be Strings; duplicates are kept as given.
                    String enumerationValue = (String) li.next();

                    if (xsFacets.enumeration == null)
                    {
                        // The vector is created on the first value, so it stays null when the loop
                        // never runs.
                        xsFacets.enumeration = new Vector<String>();
                    }
                    xsFacets.enumeration.add(enumerationValue);
                }
                presentFacets |= XSSimpleType.FACET_ENUMERATION;
            }

            // ===========================================================================================================
            // maxInclusive
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.maxInclusive");
            if (obj != null)    // Set maxInclusive facet
            {
                // Bounds are passed as the text form of whatever object is stored, e.g. a Long 10
                // becomes "10", which Xerces then parses against the base type.
                xsFacets.maxInclusive = obj.toString();
                presentFacets |= XSSimpleType.FACET_MAXINCLUSIVE;
            }

            // ===========================================================================================================
            // maxExclusive
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.maxExclusive");
            if (obj != null)    // Set maxExclusive facet
            {
                xsFacets.maxExclusive = obj.toString();
                presentFacets |= XSSimpleType.FACET_MAXEXCLUSIVE;
            }

            // ===========================================================================================================
            // minExclusive
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.minExclusive");
            if (obj != null)    // Set minExclusive facet
            {
                xsFacets.minExclusive = obj.toString();
                presentFacets |= XSSimpleType.FACET_MINEXCLUSIVE;
            }

            // ===========================================================================================================
            // minInclusive
            // ===========================================================================================================
            obj = m_properties.getProperty("mx.config.minInclusive");
            if (obj != null)    // Set minInclusive facet
            {
                xsFacets.minInclusive = obj.toString();
                presentFacets |= XSSimpleType.FACET_MININCLUSIVE;
            }

            // Finally, apply and return the created type.
            anonXSSimpleType.applyFacets(xsFacets, presentFacets, (short) 0, new ValidationState());
            
            // The returned type is not cached here; the validate methods store it in
            // m_xsSimpleType.
            return anonXSSimpleType;
        }
        catch (InvalidDatatypeFacetException ex)
        {
            // Facet conflicts that Xerces detects while applying the facets, such as minLength 5
            // with maxLength 3, are reported with Xerces's key and arguments.
            throw new ConfigTypeException(ex.getKey(), ex.getArgs(), ex);
        }
        catch (Exception ex)
        {
            // This also catches the ConfigServiceException raised for a missing base type name, so
            // callers see ad-build-simple-type-failed with it as the cause.
            throw new ConfigServiceException("ad-build-simple-type-failed", ex);
        }
    }

    protected void setOwner(IConfigType owner) throws ConfigServiceException
    {
        // A description belongs to one owner at a time; passing null detaches it, after which a
        // new owner may be set.
        if (m_owner != null && owner != null)
        {
            throw new ConfigServiceException("ad-set-owner-already-owned",
                                       new Object[]{owner.getName(), m_owner.getName()});
        }
        // The nested descriptions get the owner first, so if that call throws, m_owner keeps its
        // old value.
        m_attributeDescriptions.setOwner(owner);
        m_owner = owner;
    }
}
