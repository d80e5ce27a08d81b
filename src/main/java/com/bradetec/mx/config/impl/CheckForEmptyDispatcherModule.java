package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigChange;
import com.bradetec.mx.config.IConfigPath;

/**
 * Drops update notifications (type 1) that touch only system attributes, so listeners do not see
 * changes that carry no content.
 */
public class CheckForEmptyDispatcherModule extends DispatcherModule
{
    public CheckForEmptyDispatcherModule(ConfigServer configServer)
    {
        super(configServer);
    }

    public boolean processConfigChange(ConfigChange change)
    {
        if (change.getChangeType() == ConfigChange.ELEMENT_UPDATED)
            if (isEmptyConfigChange(change))
            {
                m_cs.debugPrintln("CheckForEmptyDispatcher - discard update for " +
                    change.getName());
                return false;
            }
        
        return true;
    }
    
    /**
     * Evaluates the config change and checks to see if this change is
     * empty. This is done by the following means
     *      Check no attributes were deleted.
     *      Check at most one attribute was added or changed, and only
     *      one of the system attributes other than the tool annotation.
     *      Check the change is not a release version.
     * @param change
     * @return true if nothing really changed.
     */
    private boolean isEmptyConfigChange(
        ConfigChange change)
    {
        if (!change.getDeletedAttributeNames().isEmpty())
        {
            return false;
        }
        
        if (change.getNewAttributeNames().size() > 1)
        {
            return false;
        }
        
        if (change.getModifiedAttributeNames().size() > 1)
        {
            return false;
        }

        // A change that both adds one attribute and modifies another is a real change.
        if (change.getNewAttributeNames().size() == 1 &&
            change.getModifiedAttributeNames().size() == 1)
        {
            return false;
        }
        
        if (change.getNewAttributeNames().size() == 1)
        {
            Object addedElement = change.getNewAttributeNames().iterator().next();
            if (addedElement instanceof IConfigPath)
            {
                if (!((IConfigPath)addedElement).getFirstComponent().equals("_MF_SYSTEM_ATTRIBUTES"))
                {
                    return false;
                }
                
                // A tool annotation edit is user-visible and so counts as a real change even under
                // the system attributes.
                if ((((IConfigPath)addedElement).size() > 1) && 
                   (((IConfigPath)addedElement).getComponent(1).equals("TOOL_ANNOTATION")))
                {
                    return false;
                }
                
                // Release version changes are always delivered.
                if (change.isReleaseVersion())
                {
                    return false;
                }
            }
        }

        if (change.getModifiedAttributeNames().size() == 1)
        {
            Object modifiedElement = change.getModifiedAttributeNames().iterator().next();
            if (modifiedElement instanceof IConfigPath)
            {
                if (!((IConfigPath)modifiedElement).getFirstComponent().equals("_MF_SYSTEM_ATTRIBUTES"))
                {
                    return false;
                }
                
                if ((((IConfigPath)modifiedElement).size() > 1) &&
                   (((IConfigPath)modifiedElement).getComponent(1).equals("TOOL_ANNOTATION")))
                {
                    return false;
                }
                
                if (change.isReleaseVersion())
                {
                    return false;
                }
            }
        }

        // only a system attribute changed
        return true;
    }
    
}
