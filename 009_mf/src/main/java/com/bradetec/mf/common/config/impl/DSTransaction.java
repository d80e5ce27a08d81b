package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The DSTransaction contains the set of operations on the 
 * Directory Service to be executed in a context of the
 * single transaction.
 */
public class DSTransaction implements IDSTransaction, Serializable {
    /**
     * The stream layout is fixed by writeObject/readObject and the SERIALIZATION_VERSION check, so
     * this UID stays constant while the version number carries format changes.
     */
    private static final long serialVersionUID = 0L;
    /**
     * Written first by writeObject and compared by readObject; any change to the stream layout
     * must bump this, or older peers will misread the action list.
     */
    private static final int SERIALIZATION_VERSION = 3;
    
    /**
     * Actions keep insertion order, and the order of entries is the order they are handed to
     * whoever executes the transaction, so a folder create must be added before elements placed in
     * it.
     */
    private ArrayList m_actions = new ArrayList();
    
    /**
     * Internal method - returns list of actions
     * 
     * @return actions
     */    
    public ArrayList getActions() {
        // Returns the live list rather than a copy; callers that modify it change the transaction
        // itself.
        return m_actions;
    }
    
    public void addAction(Action action) {
        m_actions.add(action);
    }
    
    public void addAction(int index, Action action) {
        // Inserts at a position so an action can be placed ahead of ones already queued; the index
        // must lie between zero and the current size or ArrayList throws
        // IndexOutOfBoundsException.
        m_actions.add(index, action);
    }

    /**
     * Serializes internal data in a customized way.
     * @param out ObjectOutputStream
     * @exception java.io.IOException 
     */    
    private void writeObject(ObjectOutputStream out) throws java.io.IOException {
        // The version goes first so readObject can reject a mismatched stream before touching the
        // list.
        out.writeInt(SERIALIZATION_VERSION);
        // Each action is written as part of the list, and since actions are inner classes their
        // enclosing DSTransaction is serialized along with them.
        out.writeObject(m_actions);
    }

    /**
     * Deserializes data written by writeObject, checking the serialization version.
     * @param in ObjectInputStream
     * @exception java.io.IOException 
     * @exception java.lang.ClassNotFoundException 
     */    
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
        int version = in.readInt();
        // A mismatch is handed to Util.throwSerialVersionMismatch before the list is read, so an
        // incompatible stream never replaces m_actions.
        if (version != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        m_actions = (ArrayList) in.readObject();
    }

    /**
     * Creates new Element in the current folder (Directory Agent context.)
     * @param element D:Element object.
     */    
    public void addCreateElement(IDirElement element) {
        m_actions.add(new CreateElement(element));
    }

    /**
     * Builds the action without queueing it, so the caller decides whether and where to add it,
     * for example through addAction(int, Action).
     */
    public CreateElement createCreateElement(IDirElement element) {
        return new CreateElement(element);
    }

    /**
     * Creates Element's in the current folder (Directory Agent context.)
     * @param elements An array of D:Element objects.
     */    
    public void addCreateElements(IDirElement[] elements) {
        m_actions.add(new CreateElements(elements));
    }

    /**
     * Updates Element (Directory Agent context.)
     * @param delta E:Delta object.
     */    
    public void addUpdateElement(IDeltaDirElement delta) {
        m_actions.add(new UpdateElement(delta, false));
    }

    /**
     * Updates Element (Directory Agent context.)
     * @param delta E:Delta object.
     * @param doNotUpdateIfEmpty flag stored with the update action.
     */    
    public void addUpdateElement(IDeltaDirElement delta, boolean doNotUpdateIfEmpty) {
        m_actions.add(new UpdateElement(delta, doNotUpdateIfEmpty));
    }

    /**
     * Deletes Elements (Directory Agent context.)
     * @param name a Name of Element to be removed.
     */    
    public void addDeleteElement(String name) {
        m_actions.add(new DeleteElement(name));
    }

    /**
     * Creates Folder (Directory Agent context).
     * @param absolutePath an Absolute path to folder: /folder1/folder2
     */    
    public void addCreateFolder(String absolutePath) {
        m_actions.add(new CreateFolder(absolutePath));
    }

    /**
     * Creates Folder (Directory Agent context).
     * @param absolutePath an Absolute path to folder: /folder1/folder2
     * @param existingOk flag indicating whether the create folder should succeed or fail
     * if the folder already exists.  True indicates that the call should succeed in this
     * case, while false indicates that it should fail.
     */    
    public void addCreateFolder(String absolutePath, boolean existingOk) {
        m_actions.add(new CreateFolder(absolutePath, existingOk));
    }

    /**
     * Deletes Folder (Directory Agent context).
     * @param absolutePath an Absolute path to folder: /folder1/folder2
     */    
    public void addDeleteFolder(String absolutePath) {
        m_actions.add(new DeleteFolder(absolutePath));
    }

    /**
     * Renames Element (Directory Agent context).
     * @param oldAbsolutePath an Absolute path to element to be renamed: /folder1/element1
     * @param newAbsolutePath an Absolute path to new element: /folder1/element2 or /folder3/element3.
     */    
    public void addRename(String oldAbsolutePath, String newAbsolutePath) {
        m_actions.add(new Rename(oldAbsolutePath, newAbsolutePath));
    }

    /**
     * Sets attributes for object or container.
     * @param absolutePath an Absolute path: /folder1/element1
     * @param attributes E:A object.
     */    
    public void addSetAttributes(String absolutePath, HashMap attributes) {
        m_actions.add(new SetAttributes(absolutePath, attributes));
    }

    /**
     * Creates Element in Directory Agent context in subclassing
     * relation with another element.
     * @param delta an Overwrites/Template element (E:Delta.) 
     * @param newElementPath an Absolute path to new element: /folder1/element2 or /folder3/element3.
     */    
    public void addSubclassElement(IBasicElement delta, String newElementPath) {
        m_actions.add(new SubclassElement(delta, newElementPath));
    }

    /**
     * Creates Element in Directory Agent context in cloning
     * relation with another element.
     * @param delta an Overwrites/Template element (E:Delta.) 
     * @param newElementPath an Absolute path to new element: /folder1/element2 or /folder3/element3.
     */    
    public void addCloneElement(IBasicElement delta, String newElementPath) {
        // The element-based overload of the clone action; the path-based variant is CloneElement1.
        m_actions.add(new CloneElement0(delta, newElementPath, false));
    }

    /**
     * Creates Element in Directory Agent context in cloning
     * relation with another element.
     * @param delta an Overwrites/Template element (E:Delta.) 
     * @param newElementPath an Absolute path to new element: /folder1/element2 or /folder3/element3.
     * @param createTemplate create the element as a template.
     */    
    public void addCloneElement(IBasicElement delta, String newElementPath, boolean createTemplate) {
        m_actions.add(new CloneElement0(delta, newElementPath, createTemplate));
    }

    /**
     * Creates Element in Directory Agent context in cloning
     * relation with another element.
     * @param sourcePath an Absolute path to the source element.
     * @param newElementPath an Absolute path to new element: /folder1/element2 or /folder3/element3.
     */    
    public void addCloneElement(String sourcePath, String newElementPath) {
        // The source is named by path rather than by element, which is what separates
        // CloneElement1 from CloneElement0.
        m_actions.add(new CloneElement1(sourcePath, newElementPath, false));
    }

    /**
     * Creates Element in Directory Agent context in cloning
     * relation with another element.
     * @param sourcePath an Absolute path to the source element.
     * @param newElementPath an Absolute path to new element: /folder1/element2 or /folder3/element3.
     * @param createTemplate create the element as a template.
     */    
    public void addCloneElement(String sourcePath, String newElementPath, boolean createTemplate) {
        m_actions.add(new CloneElement1(sourcePath, newElementPath, createTemplate));
    }

    /**
     * Attaches blob to element in Directory Agent context.
     * @param delta new or existing element (E:Delta.) 
     * @param blob InputStream with blob content.
     * @exception java.io.IOException 
     */    
    public void addAttachBlob(IBasicElement delta, InputStream blob) throws IOException {
        // The AttachBlob constructor throws IOException when blob is null, so nothing is added in
        // that case.
        m_actions.add(new AttachBlob(delta, blob));
    }

    /**
     * used internally. Appends a data to previously attached blob.
     * @param op attach operation
     * @param data data
     * @param len length
     * @exception java.io.IOException 
     */    
    public void addAppendBlob(AttachBlob op, byte[] data, int len) throws IOException {
        // replace the attach by append
        m_actions.set(m_actions.indexOf(op), new AppendBlob(op.m_element, data, len));
    }

    /**
     * Creates an attach blob action without adding it to the transaction.
     * @param delta new or existing element (E:Delta.) 
     * @param blob InputStream with blob content.
     * @exception java.io.IOException 
     */    
    public AttachBlob createAttachBlob(IBasicElement delta, InputStream blob) throws IOException {
        // The returned action is not queued; it must be added before addAppendBlob can find and
        // replace it.
        return new AttachBlob(delta, blob);
    }

    /**
     * Detach blob from element in Directory Agent context.
     * @param delta E:Delta with E:Blob relation to null.
     */    
    public void addDetachBlob(IDeltaDirElement delta) {
        m_actions.add(new DetachBlob(delta));
    }
    
    /**
     * Base class that defines an action.
     */    
    public abstract class Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        /**
         * Each action reports the naming changes it causes; actions that change no names return an
         * empty array, never null.
         */
        public abstract INamingNotification[] getNamingNotifications();
    }

    
    public class CreateElement extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public IDirElement m_element;
        /**
         * Transient, so any storage name assigned after this object is created is lost when it is
         * serialized.
         */
        public transient String m_newStorageName;
        
        CreateElement(IDirElement element) {
            m_element = element;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new ElementCreateNotification(m_element.getIdentity().getName()) };
        }
    }

    public class CreateElements extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public IDirElement[] m_elements;
        public transient String[] m_newStorageNames;
        
        CreateElements(IDirElement[] element) {
            m_elements = element;
        }
        
        public INamingNotification[] getNamingNotifications() {
            // The array has one entry per element, in the same order, so an empty element array
            // yields an empty result.
            INamingNotification[] tmp = new INamingNotification[m_elements.length];
            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = 
                    new ElementCreateNotification(m_elements[i].getIdentity().getName());
            }
            return tmp;
        }
    }
    
    public class UpdateElement extends Action implements java.io.Serializable {
        /**
         * The only action whose UID is 1L; its serialized form also carries m_doNotUpdateIfEmpty.
         */
        private static final long serialVersionUID = 1L;
        
        public IDeltaDirElement m_element;
        public boolean m_doNotUpdateIfEmpty;
        
        UpdateElement(IDeltaDirElement element, boolean doNotUpdateIfEmpty) {
            m_element = element;
            m_doNotUpdateIfEmpty = doNotUpdateIfEmpty;
        }
        
        public INamingNotification[] getNamingNotifications() {
            // Updating content does not create, remove or rename names, so no notifications are
            // produced.
            return new INamingNotification[0]; 
        }
    }

    public class DeleteElement extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public String m_elementName;
        
        DeleteElement(String elementName) {
            m_elementName = elementName;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new ElementDeleteNotification(m_elementName) };
        }
    }

    public class CreateFolder extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public String m_folderName;
        public boolean m_existingOk;
        
        CreateFolder(String folderName) {
            m_folderName = folderName;
            // The one-argument form always means an existing folder counts as failure.
            m_existingOk = false;
        }
        
        CreateFolder(String folderName, boolean existingOk) {
            m_folderName = folderName;
            m_existingOk = existingOk;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new FolderCreateNotification(m_folderName) };
        }
    }

    public class DeleteFolder extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public String m_folderName;
        
        DeleteFolder(String folderName) {
            m_folderName = folderName;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new FolderDeleteNotification(m_folderName) };
        }
    }

    public class Rename extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public String m_oldName;
        public String m_newName;
        
        Rename(String oldName, String newName) {
            m_oldName = oldName;
            m_newName = newName;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new RenameNotification(m_oldName, m_newName) };
        }
    }

    public class SubclassElement extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public IBasicElement m_delta;
        public String m_newElementPath;
        public transient String m_newStorageName;
        
        SubclassElement(IBasicElement delta, String newElementPath) {
            m_delta = delta;
            m_newElementPath = newElementPath;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new ElementCreateNotification(m_newElementPath) };
        }
    }

    public class CloneElement0 extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public IBasicElement m_delta;
        public String m_newElementPath;
        public boolean m_createTemplate;
        public transient String m_newStorageName;
        
        CloneElement0(IBasicElement delta, String newElementPath, boolean createTemplate) {
            m_delta = delta;
            m_newElementPath = newElementPath;
            m_createTemplate = createTemplate;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new ElementCreateNotification(m_newElementPath) };
        }
    }

    public class CloneElement1 extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public String m_sourcePath;
        public String m_newElementPath;
        public boolean m_createTemplate;
        public transient String m_newStorageName;
        
        CloneElement1(String sourcePath, String newElementPath, boolean createTemplate) {
            m_sourcePath = sourcePath;
            m_newElementPath = newElementPath;
            m_createTemplate = createTemplate;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new ElementCreateNotification(m_newElementPath) };
        }
    }

    public class SetAttributes extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public String m_name;
        public HashMap m_attributes;
        
        SetAttributes(String name, HashMap attributes) {
            m_name = name;
            m_attributes = attributes;
        }
        
        public INamingNotification[] getNamingNotifications() {
            return new INamingNotification[] { 
                new MetaAttributesChangeNotification(m_name, m_attributes) };
        }
    }

    public class AppendBlob extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public byte[] m_blob;
        /**
         * Holds the len passed to addAppendBlob; the blob array is taken as given and not trimmed
         * to this length.
         */
        public int m_src;
        public IBasicElement m_element;
        public transient String m_newStorageName;
        
        AppendBlob(IBasicElement element, byte[] blob, int src) throws IOException {
            m_element = element;
            // Rejects a null buffer with IOException, the same way AttachBlob rejects a null
            // stream.
            if (blob == null) throw new IOException("The blob stream object cannot be null.");
            m_blob = blob;
            m_src = src;
        }
        
        public INamingNotification[] getNamingNotifications() {
            // A create notification is raised only when the element is an IDirElement; any other
            // IBasicElement, such as a delta, produces none.
            if (m_element instanceof IDirElement)
                return new INamingNotification[] { 
                    new ElementCreateNotification(
                        m_element.getIdentity().getName()) };
            else
                return new INamingNotification[0];
        }
    }

    public class AttachBlob extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        /**
         * The stream field is transient, so only m_blob can travel with a serialized transaction;
         * whatever m_stream holds is dropped on the wire.
         */
        public byte[] m_blob;
        public IBasicElement m_element;
        public transient String m_newStorageName;
        public transient InputStream m_stream;
        
        AttachBlob(IBasicElement element, InputStream blob) throws IOException {
            m_element = element;
            if (blob == null) throw new IOException("The blob stream object cannot be null.");
            m_stream = blob;
        }
        
        public INamingNotification[] getNamingNotifications() {
            if (m_element instanceof IDirElement)
                return new INamingNotification[] { 
                    new ElementCreateNotification(
                        m_element.getIdentity().getName()) };
            else
                return new INamingNotification[0];
        }
    }

    public class DetachBlob extends Action implements java.io.Serializable {
        private static final long serialVersionUID = 0L;
        
        public IDeltaDirElement m_delta;
        
        DetachBlob(IDeltaDirElement delta) {
            m_delta = delta;
        }
        
        public INamingNotification[] getNamingNotifications() {
            // Removing a blob leaves the element's name unchanged, so there is nothing to report.
            return new INamingNotification[0];
        }
    }
}
