package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigChange;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;

/**
 * Keeps locally cached config elements in step with change notifications. It always returns true,
 * so dispatch continues after it.
 */
public class CacheDispatcherModule extends DispatcherModule
{
    public CacheDispatcherModule(ConfigServer configServer)
    {
        super(configServer);
    }

    public boolean processConfigChange(ConfigChange change)
    {
        switch (change.getChangeType())
        {
            // Change type 1 refreshes the cached copy only when it has no local edits, so unsaved
            // modifications are never overwritten.
            case ConfigChange.ELEMENT_UPDATED:
            {
                try
                {
                    IConfigElement e = m_cs.loadLocalConfigElement(
                        change.getName());
                    // if the element exists and is not modified 
                    // then refresh the local element
                    if (e != null)
                    {
                        if (!e.isModified())
                            e.refresh();
                        else
                            m_cs.debugPrintln("CacheDispatcherModule - ignore update for " +
                                              change.getName() +
                                              " since config is modified");
                    }
                }
                catch (ConfigServiceException e)
                {
                    // do nothing - notification mechanism should continue
                }
                break;
            }
            // Change type 2 flags the loaded element as removed instead of dropping it from the
            // cache.
            case ConfigChange.ELEMENT_DELETED:
                try
                {
                    IConfigElement e =
                        m_cs.loadLocalConfigElement(change.getName());
                    if (e != null)
                        ((ConfigElementImpl) e).setRemoved();
                }
                catch (ConfigServiceException ex)
                {
                    //do nothing - notification mechanism should continue
                }
                break;
            // Change type 6 renames the element and those below it. For example, with old name
            // "/a", new name "/b" and element "/a/x", the new name becomes "/b" + "/x" = "/b/x". Elements are re-keyed
            // under version "", and an existing entry under the new name is left in place.
            case ConfigChange.RENAME:
            {
                try
                {
                    //Procedure for renaming involves:
                    //  retrieval of each internal configElement (in cache)
                    //  with a prefix of the old Name
                    //  update this object's name appropriately
                    //  and then re-add it to the cache under the new name
                     
                    //get all elements with a prefix of "oldName"
                    Object[] configElements =
                        m_cs.getElementCache().lookup(change.getName());
                    
                    // Note: only loaded elements that are not new are updated
                    
                    m_cs.debugPrintln("rename " + change.getName() + " > " +
                                      change.getNewName() + " : " +
                                       configElements.length);
                    
                    for (int i = 0; i < configElements.length; i++)
                    {
                        if (configElements[i] == null || 
                            !(configElements[i] instanceof ConfigElementImpl))
                            continue;

                        ConfigElementImpl e = (ConfigElementImpl)configElements[i];
                        
                        if (e.isNew()) continue;

                        // The lookup matches by prefix; only the element itself and names below
                        // it are renamed, so "/a/bc" is left alone when "/a/b" is renamed.
                        String oldName = change.getName();
                        if (!e.getName().equals(oldName) &&
                            !e.getName().startsWith(oldName.endsWith("/") ? oldName : oldName + "/"))
                            continue;
                            
                        String oldElementName = e.getName();
                        int begin = oldElementName.indexOf(change.getName());
                        String newPrefix = change.getNewName() +
                            oldElementName.substring(begin + change.getName().length()); 
                        
                        m_cs.debugPrintln("rename[" + i + "] : " +
                                            oldElementName + " to " + 
                                            newPrefix);
                        //Update this elements name and rename
                        m_cs.getElementCache().remove(e.getName(), "");
                        e.setDirectoryElementName(newPrefix);
                        e.m_name = newPrefix;
                        if (m_cs.getElementCache().lookup(newPrefix, "") 
                                == null)
                            m_cs.getElementCache().add(newPrefix, "", e);
                    }
                }            
                catch (ConfigServiceException ex)
                {
                    // do nothing - notification mechanism should continue
                }
                break;
            }
            default:
                // do nothing
                break;
        }
        return true;
    }

}
