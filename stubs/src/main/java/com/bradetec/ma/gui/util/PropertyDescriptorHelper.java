// Stand-in for com.bradetec.ma.gui.util.PropertyDescriptorHelper of the management console: finds
// a bean property of a class by name.
package com.bradetec.ma.gui.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class PropertyDescriptorHelper
{
    /**
     * The descriptor of the property named (with or without a capital first letter), or null.
     */
    public static PropertyDescriptor find(Class beanClass, String name)
    {
        try
        {
            BeanInfo info = Introspector.getBeanInfo(beanClass);
            PropertyDescriptor[] props = info.getPropertyDescriptors();
            for (int i = 0; i < props.length; i++)
            {
                if (props[i].getName().equalsIgnoreCase(name))
                {
                    return props[i];
                }
            }
        }
        catch (IntrospectionException e)
        {
            Helper.logErrorMessage("PropertyDescriptorHelper: " + e);
        }
        return null;
    }
}
