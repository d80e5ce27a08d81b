package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.ViewException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a view for some <code>View</code> that contains storage version number with which
 * this view was constructed.
 * Particularly, this view <code>element</code> is a regular <code>View</code> delta trimmed
 * to provide utilities for easier delta analysis.
 */
public final class DeltaView implements IDeltaView, Serializable {

    /**
     * These lists are derived from the element and are not serialized. They are rebuilt lazily on
     * first access after construction or deserialization.
     */
    private transient ArrayList m_deletedList;
    private transient ArrayList m_newList;
    private transient ArrayList m_modifiedAttributesList;

    /**
     * The stream format is controlled by writeObject and readObject below, which write and check
     * their own version number, 1.
     */
    private static final long serialVersionUID =  0L;
    
    /**
     * The <code>view</code> element delta.
     */
    private IBasicElement m_viewElement = null;
    

    /**
     * Constructs <code>DeltaView</code> with given view delta for some <code>View</code>.
     * 
     * @param viewElement Delta element to construct this delta view with.
     * @throws IllegalStateException In case given <code>viewElement</code> is invalid.
     */
    public DeltaView(IBasicElement viewElement) 
    {
        // Validate that an element is passed
        boolean isValid = viewElement != null;
        // The identity is checked before the type, so a non-delta element with the right name is
        // still rejected by the next line.
        isValid = isValid && viewElement.getIdentity().getName().equals(ViewConstants.VIEW_ELEMENT);
        isValid = isValid && (viewElement instanceof IDeltaElement);
        
        if (!isValid) 
        {
            throw new IllegalStateException(ViewConstants.VIEW_ELEMENT + 
                " delta element must be passed to the DeltaView constructor.");
        } else {
            m_viewElement = viewElement;
        }
    }

    /**
     * Returns the delta element of the view.
     * The returned delta element contains storage version number with which this view was
     * constructed.
     * 
     * @return Returns the delta element of the view.
     */
    public IBasicElement getElement() 
    {
        // return the root element containing the view
        return m_viewElement;
    }
    
    /**
     * Writes a serialization version number followed by the view element.
     * 
     * @param out
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Stream format: an int version, then the element. readObject rejects any other version.
        out.writeInt(1);
        out.writeObject(m_viewElement);
    }

    /**
     * @throws ViewException 
     * @throws ClassNotFoundException 
     * 
     */
    private void readObject(ObjectInputStream in) 
    throws IOException, ClassNotFoundException, ViewException
    {
        int readVersion = in.readInt();
        if (readVersion != 1) 
        {
            throw new ViewException("Serialization version mismatch. " +
                                 "Serialized object version: " + readVersion +
                                 " class version: " + 1);
        }
        
        m_viewElement = (IBasicElement) in.readObject();
    }
    
    public String[] getDeleteElements() {

        // A null deleted list means analysis has not run yet. All three getters test this one
        // field because analyzeDelta creates the three lists together.
        if (null == m_deletedList) {
            analyzeDelta();
        }
        String[] deletedArray = new String[m_deletedList.size()];
        m_deletedList.toArray(deletedArray);

        return deletedArray;
    }
    
    public String[] getNewElements() {

        if (null == m_deletedList) {
            analyzeDelta();
        }
        String[] newArray = new String[m_newList.size()];
        m_newList.toArray(newArray);
        
        return newArray;
    }
    
    public String[] getAttributeModifiedElements() {
    
        if (null == m_deletedList) {
            analyzeDelta();
        }
        
        String[] items = new String[m_modifiedAttributesList.size()];
        m_modifiedAttributesList.toArray(items);
        return items;
    }
    
    private void analyzeDelta() {
        // Lists of full paths of the elements. 
        m_deletedList = new ArrayList();
        m_newList = new ArrayList();
        m_modifiedAttributesList = new ArrayList();
        
        // The delta element is IDeltaElement so deltaAttributes must be IDeltaAttributeSet
        IDeltaAttributeSet deltaRoot = (IDeltaAttributeSet) 
                ((IDeltaElement)m_viewElement).getDeltaAttributes();
        
        // Get to the first versioned folder under the view element
        Object versionedFolderObj = null;
        try
        {
            versionedFolderObj = deltaRoot.getNewValue(ViewConstants.ROOT_FOLDER);
        
        } catch (NotModifiedAttException e) {}  // no modification performed under versioned folder - NOP.
        
        // A null new value means nothing changed under the root folder, so all three lists stay
        // empty.
        if (null == versionedFolderObj) return; // an unmodified delta view.
        
        if (versionedFolderObj instanceof IAttributeSet) 
        {
            // The whole root folder is new.
            m_newList.add("/");
        } else {
            // The separating slash is added in the recursion.
            handleModifiedDelta("", 
                                (IDeltaAttributeSet)versionedFolderObj);
        }
    }
    
    
    private void handleModifiedDelta(String currentPath, IDeltaAttributeSet currentFolder) {
         
        // Handle delete attributes, new attributes.
        String[] deletedAttrsNames = currentFolder.getDeletedAttributesNames();
        String[] newAttrsNames = currentFolder.getNewAttributesNames();
        String[] allModifiedAttrsNames = currentFolder.getModifiedAttributesNames();

        int i;
        for(i=0; i<deletedAttrsNames.length; i++) {
            // Paths are built by adding '/' plus the name to the parent path. The root's path is
            // "", so top-level items come out as "/name".
            m_deletedList.add(currentPath + '/'/* It is a path (!!!) not a name*/ + deletedAttrsNames[i]);
        }
        for(i=0; i<newAttrsNames.length; i++) {
            m_newList.add(currentPath + '/'/* It is a path (!!!) not a name*/ + newAttrsNames[i]);
        }
        for(i=0; i<allModifiedAttrsNames.length; i++) {
            Object modifiedValue = null;
            String currentAttributeName = allModifiedAttrsNames[i];
            String currentAttributePath = currentPath + '/'/* It is a path (!!!) not a name*/ + currentAttributeName;
            try
            {
                modifiedValue = currentFolder.getNewValue(currentAttributeName);
            
            } catch (NotModifiedAttException e) {
                /* This is NEVER expected !!*/
                e.printStackTrace();
                throw new IllegalStateException(e.toString());
            }

            // The attribute values of the current folder or link were modified.
            if (currentAttributeName.equals(ViewConstants.ATTRS_VALUES)) {
                // An empty path means the attributes belong to the root, which is reported as "/".
                if (currentPath.length() == 0) {
                    // current folder is "/" (the root)
                    m_modifiedAttributesList.add("/");
                    
                } else {
                    m_modifiedAttributesList.add(currentPath);
                }
                
            } else if (modifiedValue instanceof IDeltaAttributeSet) {
                /* A folder/link was modified in some way */
                // Recursion to next level.
                handleModifiedDelta(
                    currentAttributePath, 
                    (IDeltaAttributeSet) modifiedValue);
                
            } else if (modifiedValue instanceof IAttributeSet) {
                /* A folder/link was replaced by another one*/
                m_newList.add(currentAttributePath);
                // Replacing a folder or link with another one is reported as both a new and a
                // deleted path, at the same place.
                m_deletedList.add(currentAttributePath); // One op of links/foldres swap deletes the old and creates a new val.
                
            } else {
                // If we get here, it means that there is a modification that is not supported.
                throw new IllegalStateException("Unrecognized modification in attribute \"" + 
                        currentAttributePath + "\".");
            }
        }
    }
}
