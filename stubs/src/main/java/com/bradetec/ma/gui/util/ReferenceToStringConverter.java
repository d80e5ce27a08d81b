// Stand-in for com.bradetec.ma.gui.util.ReferenceToStringConverter of the management console:
// shows a reference to a configuration element as its path.
package com.bradetec.ma.gui.util;

import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

/**
 * The view of a referenced element is its path; an element kept in a folder under a fixed name
 * (a suffix such as "_Default" or "_MFDomainDescriptor") shows as the folder's path. Back from the
 * view, the suffix set is appended again and the element loaded from the config server.
 */
public class ReferenceToStringConverter implements ViewValueConverter
{
    private IConfigServer m_server;
    private String m_suffix;

    public ReferenceToStringConverter(IConfigServer server)
    {
        m_server = server;
    }

    public void setSuffix(String suffix)
    {
        m_suffix = suffix;
    }

    /** "/a/b/_Default" gives "/a/b"; a path whose last name does not start with '_' is kept. */
    public static String convertToView(String path)
    {
        if (path == null)
        {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i > 0 && path.startsWith("_", i + 1))
        {
            return path.substring(0, i);
        }
        return path;
    }

    /** The view path with the suffix appended as its last name ("/a/b" and "_Default"). */
    public static String convertFromView(String view, String suffix)
    {
        if (suffix == null || suffix.length() == 0)
        {
            return view;
        }
        return view.endsWith("/") ? view + suffix : view + "/" + suffix;
    }

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
    {
        String view = (viewValue == null) ? "" : viewValue.toString().trim();
        if (view.length() == 0)
        {
            return null;
        }
        try
        {
            return m_server.loadConfigElement(convertFromView(view, m_suffix));
        }
        catch (Exception e)
        {
            throw new ViewValueConversionException("Cannot load '" + view + "': " + e.getMessage());
        }
    }

    public Object modelValueToView(Object modelValue) throws ViewValueConversionException
    {
        if (modelValue == null)
        {
            return "";
        }
        if (modelValue instanceof IConfigElement)
        {
            return convertToView(((IConfigElement)modelValue).getName());
        }
        return convertToView(modelValue.toString());
    }

    public String[] getViewStringValues()
    {
        return null;
    }

    public boolean isViewValueToModelSupported()
    {
        return m_server != null;
    }

    public Class getModelClass()
    {
        return IConfigElement.class;
    }

    public Class getViewClass()
    {
        return String.class;
    }
}
