// Stand-in for com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter of the management console:
// turns the text of a name field into a valid configuration name.
package com.bradetec.ma.gui.util;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

/**
 * The view text, trimmed, is the model name. A name must not be empty and must not hold a path
 * separator ('/' or '\'). The number given names the kind of field (the plugins pass their own
 * codes); it does not change the rules.
 */
public class ValidNameFromTextFieldConverter implements ViewValueConverter
{
    private int m_fieldKind;

    public ValidNameFromTextFieldConverter(int fieldKind)
    {
        m_fieldKind = fieldKind;
    }

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
    {
        String name = (viewValue == null) ? "" : viewValue.toString().trim();
        if (name.length() == 0)
        {
            throw new ViewValueConversionException("A name is required.");
        }
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
        {
            throw new ViewValueConversionException("The name '" + name + "' must not contain '/' or '\\'.");
        }
        return name;
    }

    public Object modelValueToView(Object modelValue) throws ViewValueConversionException
    {
        return (modelValue == null) ? "" : modelValue.toString();
    }

    public String[] getViewStringValues()
    {
        return null;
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
