package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;

/**
 * The logical view of the directory: a tree of folders and links to storage objects, addressed by
 * full paths such as "/a/b/c".
 */
public interface IView
{
    public IElementIdentity getIdentity();

    /**
     * initStorageDefaults checks this before it calls getRootFolder.
     */
    public boolean hasRootFolder();

    public IFolder getRootFolder();

    /**
     * Names are full paths such as "/a/b". Callers treat both a thrown exception and null as not
     * found.
     */
    public IViewElement getElement(String name) throws ViewException, ConfigException;

    public String[] list(String folderPath) throws ViewException, ConfigException;

    public void createFolder(String path) throws ViewException, ReadOnlyException, ConfigException;

    /**
     * A complex link's linked name is a file whose parent is the directory the link stands for.
     */
    public void link(String name, String linkedObjectName, boolean complex) throws ConfigException, ViewException;

    public void delete(String name) throws ConfigException, ViewException;

    public void rename(String oldName, String newName) throws ViewException, ReadOnlyException, ConfigException;

    public String[] lookupLink(String linkedObjectName);

    /**
     * The attribute names defined for the folders of this view.
     */
    public IAttributeSetType getFolderAttributeSetType();

    /**
     * The attribute names defined for the links of this view.
     */
    public IAttributeSetType getLinkAttributeSetType();

    public boolean isDirty();

    /**
     * @return the changes made since the view was read, or null if there are none
     */
    public IDeltaView doneUpdate() throws ReadOnlyException;
}
