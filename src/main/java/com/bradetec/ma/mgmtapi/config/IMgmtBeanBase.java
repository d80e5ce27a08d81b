package com.bradetec.ma.mgmtapi.config;

import java.math.BigDecimal;

/**
 * Public interface to a managment bean object.
 * 
 * Each config bean is ultimately derived from this interface.
 * See {@link IMgmtBeanBase#getConfigBean()}.
 * 
 * Contains extra 'convenience' methods, compared to BaseConfigBean,
 * and methods for creating a unique Id (name).
 *
 */
public interface IMgmtBeanBase extends IMgmtBase {
     
    /**
     * These property names are the keys of a factory registration map; AbstractMgmtBeanFactory
     * writes and reads the same literals ("_TYPE", "_C_VERSION", "_P_VERSION", "_CLASS"), so
     * renaming a value here without changing the factory breaks bean lookup.
     */
    public static final String TYPE_PROPERTY 		= "_TYPE";
	/**
	 * The configuration version is part of the registration key "type:cVersion", so two beans of
	 * one type with different versions register separately.
	 */
	public static final String C_VERSION_PROPERTY 	= "_C_VERSION";
	/**
	 * The product version is stored in the registration map but is not part of the lookup key.
	 */
	public static final String P_VERSION_PROPERTY 	= "_P_VERSION";
	/**
	 * Under this key the factory stores the bean Class, which createBeanObject instantiates
	 * through a constructor taking MgmtBeanFactory.
	 */
	public static final String CLASS_PROPERTY 		= "_CLASS";
	/**
	 * Unlike the four keys above, the factory never writes this key itself; it is present only
	 * when a caller supplies it in a registration map.
	 */
	public static final String TEMPLATE_PROPERTY	= "_CAN_TEMPLATE";

	/**
	 * 	Get the value of a String (or derived) attribute.
	 * @param paramName attribute name
	 * @return the value
	 * @throws MgmtException if the attribute is not set, is not a String (or derived type) or the specified attribute name is invalid.
	 */
	public abstract String getStringAttribute(String paramName) throws MgmtException;

	/**
	 * 	Set the value of a String (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @param value attribute value
	 * @throws MgmtException if the specified attribute name is invalid or is not a String (or derived type).
	 */
	public abstract void setStringAttribute(String paramName, String value) throws MgmtException;

	/**
	 * 	Get the value of a boolean (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @return the value
	 * @throws MgmtException if the attribute is not set, is not a boolean (or derived type) or the specified attribute name is invalid.
	 */
	public abstract boolean getBooleanAttribute(String paramName) throws MgmtException;

	/**
	 * 	Set the value of a boolean (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @param value attribute value
	 * @throws MgmtException if the specified attribute name is invalid or is not a boolean (or derived type).
	 */
	public abstract void setBooleanAttribute(String paramName, boolean value)throws MgmtException;

	/**
	 * 	Get the value of an integer (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @return the integer value
	 * @throws MgmtException if the attribute is not set, is not a integer (or derived type) or the specified attribute name is invalid.
	 */
	public abstract int getIntegerAttribute(String paramName) throws MgmtException;

	/**
	 *  Set the value of an integer (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @param value attribute value
	 * @throws MgmtException if the specified attribute name is invalid or is not a integer (or derived type).
	 */
	public abstract void setIntegerAttribute(String paramName, int value)throws MgmtException;

	/**
	 * 	Get the value of a long (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @return the value
	 * @throws MgmtException if the attribute is not set, is not a long (or derived type) or the specified attribute name is invalid.
	 */
	public abstract long getLongAttribute(String paramName)throws MgmtException;

	/**
	 * 	Set the value of a long (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @param value attribute value
	 * @throws MgmtException if the specified attribute name is invalid or is not a long (or derived type).
	 */
	public abstract void setLongAttribute(String paramName, long value)throws MgmtException;

	/**
	 * 	Get the value of a byte array (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @return the value
	 * @throws MgmtException if the attribute is not set, is not a byte array (or derived type) or the specified attribute name is invalid.
	 */
	public abstract byte[] getByteArrayAttribute(String paramName)throws MgmtException;

	/**
	 * 	Set the value of a byte array (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @param value attribute value
	 * @throws MgmtException if the specified attribute name is invalid or is not a byte array (or derived type).
	 */
	public abstract void setByteArrayAttribute(String paramName, byte[] value)throws MgmtException;

	/**
	 * 	Get the value of a BigDecimal (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @return the value
	 * @throws MgmtException if the attribute is not set, is not a BigDecimal (or derived type) or the specified attribute name is invalid.
	 */
	public abstract BigDecimal getBigDecimalAttribute(String paramName)throws MgmtException;

	/**
	 * 	Set the value of a BigDecimal (or derived type) attribute.
	 * 
	 * @param paramName attribute name
	 * @param value attribute value
	 * @throws MgmtException if the specified attribute name is invalid or is not a BigDecimal (or derived type).
	 */
	public abstract void setBigDecimalAttribute(String paramName, BigDecimal value)throws MgmtException;


	/**
	 * 	Get the value of a reference (or derived) attribute.
	 * 
	 * @param paramName attribute name
	 * @return the value
	 * @throws MgmtException if the attribute is not set, is not a reference (or derived type) or the specified attribute name is invalid.
	 */
	public abstract IMgmtBeanBase getReferenceAttribute(String paramName) throws MgmtException;

	/**
	 * 	Set the value of a reference(or derived type) attribute.
	 * 
	 * @param paramName attribute name
	 * @param bean attribute value
	 * @throws MgmtException if the specified attribute name is invalid or is not a reference (or derived type).
	 */
	public abstract void setReferenceAttribute(String paramName, IMgmtBeanBase bean) throws MgmtException;

	/**
	 * Checks whether this configuration object is new or already exists in the persist storage.
	 * A new object can be saved but cannot be deleted.
	 * 
	 * @return <b>true</b> if the bean has not been persisted yet. <b>false</b> otherwise. 
	 */
	public abstract boolean isNewBean();


	/**
	 * When adding a bean into a group or cluster, it may be valuable to automatically generated
	 * a name for this cluster/group bean that contains the name of the cluster/group. 
	 */
	public abstract String createUniqueName();
     
	/**
	 * Get a value for this bean's attrbute. The object can be of any primitive type,
	 * e.g. String, Integer, Short..., or it can be an object derived from com.bradetec.ma.mgmtapi.config.IMgmtBeanBase.
	 * @param propertyName
	 * @return the value of the parameter Object
	 */
	public abstract Object getProperty(Object propertyName);
}
