package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.ReadOnlyException;

/**
 * A folder of the logical view: it holds folders and links, looked up by name regardless of case.
 */
public interface IFolder extends IViewElement
{
    /**
     * Lookups ignore case, so a name that differs only in case from an existing entry refers to
     * that entry.
     */
    public IFolder createFolder(String name) throws ViewException, ReadOnlyException, ConfigException;

    public void deleteFolder(String name) throws ViewException, ReadOnlyException, ConfigException;

    public ILink link(String name, String linkedObjectName) throws ViewException, ReadOnlyException, ConfigException;

    /**
     * complex only decides the kind of a link created by this call. In Link an existing link keeps
     * its kind.
     */
    public ILink link(String name, String linkedObjectName, boolean complex) throws ViewException, ReadOnlyException, ConfigException;

    public void unlink(String name) throws ViewException, ReadOnlyException, ConfigException;

    /**
     * Callers in the name space treat both a null result and a ViewException as not found.
     */
    public IViewElement getViewElement(String name) throws ViewException, ConfigException;

    /**
     * @return the names of the folders and links in this folder
     */
    public String[] list();
}
