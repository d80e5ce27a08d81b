package com.bradetec.mf.gui.runtime;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

/**
 * Shows the fault tolerance role reported at runtime ("PRIMARY", "BACKUP", or empty for a
 * component that is not fault tolerant) as text; the empty role reads "Not fault tolerant".
 */
public class FTRoleConverter implements ViewValueConverter
{
    private static final String NOT_FAULT_TOLERANT = "Not fault tolerant";

    public Object viewValueToModel(Object viewValue)
        throws ViewValueConversionException
    {
        // Null is accepted and maps to the empty role; any value that is not a String is rejected.
        if (viewValue != null && !(viewValue instanceof String))
        {
            throw new ViewValueConversionException("viewValueType expected String - got " + viewValue.getClass().getName());
        }
        String role = (String)viewValue;
        // Both null and the "Not fault tolerant" text go back as "", the inverse of
        // modelValueToView; other text such as "PRIMARY" passes through unchanged.
        return (role == null || role.equals(NOT_FAULT_TOLERANT)) ? "" : role;
    }

    public Object modelValueToView(Object modelValue)
        throws ViewValueConversionException
    {
        if (modelValue != null && !(modelValue instanceof String))
        {
            throw new ViewValueConversionException("modelValueType expected String - got " + modelValue.getClass().getName());
        }
        String role = (String)modelValue;
        // A null or empty model role shows as "Not fault tolerant", so the field is never blank.
        return (role == null || role.length() == 0) ? NOT_FAULT_TOLERANT : role;
    }

    public String[] getViewStringValues()
    {
        // The first entry is the same constant that viewValueToModel maps back to "", so choosing
        // it clears the role.
        return new String[] { NOT_FAULT_TOLERANT, "PRIMARY", "BACKUP" };
    }

    public boolean isViewValueToModelSupported()
    {
        return true;
    }

    public Class getModelClass()
    {
        return String.class;
    }

    public Class getViewClass()
    {
        return String.class;
    }
}
