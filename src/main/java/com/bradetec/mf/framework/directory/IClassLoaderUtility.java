package com.bradetec.mf.framework.directory;

/**
 * Loads the classes of triggers, validators, handlers and authentication SPIs from the
 * classpath kept with their configuration.
 */
public interface IClassLoaderUtility
{
    /**
     * @param className the class to load
     * @param classpath the ';' separated classpath to load it from (null or empty: the loader of
     *                  the directory service)
     */
    public Class loadClass(String className, String classpath) throws Exception;
}
