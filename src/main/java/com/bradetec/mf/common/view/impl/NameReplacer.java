/*
 * Translates reference element names and paths between logical and storage names through an
 * ILogicalNameSpace, with the direction fixed when the object is built. replace(Reference) never
 * throws: a failed or null lookup yields a marked name, "/NO_STORAGE:" plus the name when going to
 * storage and "DELETED:" plus the name when going to logical. A "/NO_STORAGE:" name going to
 * logical is returned unchanged. replace(String) instead throws VersionOutofSyncException when
 * translation fails.
 */
package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.IReplaceRef;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.ILogicalNameSpace;

/**
 * Replaces element names between logical and storage names.
 */
public class NameReplacer implements IReplaceRef 
{
    private boolean m_fromLogical = true;
    ILogicalNameSpace m_nameSpace = null;
    NameReplacer(boolean fromLogical, ILogicalNameSpace nameSpace)
    {
        super();
        m_fromLogical = fromLogical;
        m_nameSpace = nameSpace;
    }
    public Reference replace (Reference ref)
    {
        String name = null;
        try
        {
            if (m_fromLogical)
            {
                name = m_nameSpace.storageFromLogical(ref.getElementName());
            }
            else
            {
                String unCheckedName = ref.getElementName();
                // Skipping the lookup leaves name null, so "/NO_STORAGE:/a" is returned as it is
                // below instead of becoming "DELETED:/NO_STORAGE:/a".
                if (!unCheckedName.startsWith("/NO_STORAGE:")) {
					name = m_nameSpace.logicalFromStorage(unCheckedName);
				}
            }
        }
        catch (Exception ignore) {} // so not found will be marked

        if(null == name)
        {
            if (m_fromLogical){
                name = "/NO_STORAGE:" + ref.getElementName();
            } else {
            	if (ref.getElementName().startsWith("/NO_STORAGE:"))
            	{
   					name = ref.getElementName();
            	} else {
            		name = "DELETED:" + ref.getElementName();
            	}
            }
        }

        return new Reference(name);
    }
	public String replace(String path) throws VersionOutofSyncException
	{
        try
        {
            String name = null;
            if (m_fromLogical)
            {
                name = m_nameSpace.storageFromLogical(path);
            }
            else
            {
                name = m_nameSpace.logicalFromStorage(path);
            }
            if(null == name)
            {
                throw new VersionOutofSyncException("Could not translate " + path);
            }

            return name;
        } catch (Exception e)
        {
            // This also catches the exception thrown for a null result, so every failure leaves as
            // VersionOutofSyncException carrying the cause's message.
            throw new VersionOutofSyncException(e.getMessage());
        }
	}
}
