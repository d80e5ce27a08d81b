/*
 * Converts a fault-tolerance role between the string kept in the model and the text shown in the
 * view. An empty model string is shown as the "Not fault tolerant" label, and that label is stored
 * back as an empty string. Other strings, such as "PRIMARY" or "BACKUP", pass through unchanged in
 * both directions. getViewStringValues supplies the three choices a view can offer.
 */
package com.bradetec.mf.gui.config;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

public class FTRoleValueConverter implements ViewValueConverter
{
  private String NOT_FAULT_TOLERANT = "Not fault tolerant";
  
  private String[] convertedValues=
  {
    NOT_FAULT_TOLERANT, "PRIMARY", "BACKUP"
  };
  
  public Object viewValueToModel(Object viewObject)
  	throws ViewValueConversionException
  {
  	if (viewObject instanceof String == false)
  	{
  		throw new ViewValueConversionException(
  			"viewValueType expected String - got " + viewObject.getClass().getName());
  	}
  	
  	String tmpString = (String)viewObject;
  	// Only the exact label is mapped, so "BACKUP" returns "BACKUP" and "Not fault tolerant"
  	// returns "".
  	if (tmpString.equals(NOT_FAULT_TOLERANT))
  	{
  		tmpString = "";
  	}
  	
    return tmpString;
  }

  public Object modelValueToView(Object modelObject)
  	throws ViewValueConversionException
  {
  	if (modelObject instanceof String == false)
  	{
  		throw new ViewValueConversionException(
  			"modelValueType expected String - got " + modelObject.getClass().getName());
  	}
  	
  	String tmpString = (String)modelObject;
  	// This is the reverse of viewValueToModel, so an empty role turns into the label and comes
  	// back as "".
  	if (tmpString.equals(""))
  	{
  		tmpString = NOT_FAULT_TOLERANT;
  	}
  	
    return tmpString;
  }

  public boolean isViewValueToModelSupported()
  {
    return true;
  }

	public String[] getViewStringValues()
	{
		return convertedValues;
	}

	public Class getModelClass()
	{
    // Both the model class and the view class are String. The class is looked up once and kept in
    // the shared static cache.
    return stringClassCache == null ?
        (stringClassCache = loadClass("java.lang.String")) :
          stringClassCache;
	}

	public Class getViewClass()
	{
    return stringClassCache == null ?
        (stringClassCache = loadClass("java.lang.String")) :
          stringClassCache;
	}

  static Class stringClassCache;
  static Class loadClass(String className)
  {
    try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
  }
}
