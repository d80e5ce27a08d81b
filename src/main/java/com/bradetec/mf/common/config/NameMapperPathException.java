package com.bradetec.mf.common.config;

/**
 * Attempting to register a name that invalidates another name mapping.
 */

public class NameMapperPathException extends RuntimeException
{

String m_logicalPath;
/**
 * This is the existing entry that blocked the new mapping.
 */
Object m_mapperObject;

public NameMapperPathException(String message, String logicalPath, Object mapperObject)
{
    super(message);
    m_logicalPath = logicalPath;
    m_mapperObject = mapperObject;
}

/**
 * Get the original logical path that we tried to map
 * @return the logical path
 */
public String getLogicalPath()
{
    return m_logicalPath;
}

/**
 * Returns the conflicting mapped object.
 *
 * @return the conflicting mapped object
 */

public Object getMapperPathObject()
{
    return m_mapperObject;
}

}
