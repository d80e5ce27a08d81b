package com.bradetec.mx.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object input stream that resolves the classes it reads through a given class loader
 * (e.g. the loader of the component an invocation is meant for), falling back to the default resolution.
 */
public class LoaderInputStream
    extends ObjectInputStream
{
    private ClassLoader m_loader;

    public LoaderInputStream(InputStream in, ClassLoader loader)
    throws IOException
    {
        super(in);
        m_loader = loader;
    }

    protected Class resolveClass(ObjectStreamClass desc)
    throws IOException, ClassNotFoundException
    {
        if (m_loader != null)
        {
            try
            {
                // Passing false loads the class without running its static initializers during
                // deserialization.
                return Class.forName(desc.getName(), false, m_loader);
            }
            catch (ClassNotFoundException e) { }
        }
        // Reached when no loader was given or the loader could not find the class; that miss is
        // ignored here.
        return super.resolveClass(desc);
    }
}
