/*
 * Collects an ordered list of actions for one transaction: creating, updating and deleting
 * elements, creating and deleting folders, renaming, subclassing, cloning, setting attributes, and
 * attaching, appending and detaching blobs. Each add method wraps its arguments in an Action
 * subclass and appends it. The create methods build an action without adding it, so the caller can
 * place it with addAction. Every action reports the naming notifications its effect produces
 * through getNamingNotifications. Serialization writes a version number and then the action list,
 * and reading checks the version before restoring the list.
 */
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

public class DSTransaction implements IDSTransaction, Serializable
{
    /**
     * This stays fixed; compatibility is checked through SERIALIZATION_VERSION, written ahead of
     * the list.
     */
    private static final long serialVersionUID = 0L;
// constants ------------------------------------------------------------------------------------
    private static final int SERIALIZATION_VERSION = 3;

// fields ---------------------------------------------------------------------------------------
    private ArrayList m_actions = new ArrayList();

// implementation -------------------------------------------------------------------------------
    public ArrayList getActions()
    {
        // Returns the live list, so changes made through it alter this transaction's actions
        // directly.
        return m_actions;
    }

    public void addAction(Action a)
    {
        m_actions.add(a);
    }
    
    public void addAction(int pos, Action a)
    {
        // Inserts at pos and shifts later actions along; pos must be from 0 to the current size,
        // or ArrayList throws IndexOutOfBoundsException.
        m_actions.add(pos, a);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // write the serialization version
        out.writeInt(DSTransaction.SERIALIZATION_VERSION);
        // Each action is an inner object that refers back to this transaction; the object stream
        // writes that reference as a handle to the transaction already being written, not as a
        // second copy.
        out.writeObject(m_actions);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // check the serialization version
        int version = in.readInt();
        if (version != SERIALIZATION_VERSION)
        {
            // The version mismatch is handed to Util.throwSerialVersionMismatch before the list is
            // read.
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }

        m_actions = (ArrayList)in.readObject();
    }

    public void addCreateElement(IDirElement element)
    {
        m_actions.add(new CreateElement(element));
    }

    public CreateElement createCreateElement(IDirElement element)
    {
        // Built without being added, so it only takes part in the transaction once the caller
        // passes it to addAction.
        return new CreateElement(element);
    }

    public void addCreateElements(IDirElement[] element)
    {
        // A single action holds the whole array, so its notifications come out in array order.
        m_actions.add(new CreateElements(element));
    }

    public void addUpdateElement(IDeltaDirElement delta)
    {
        // This form sets doNotUpdateIfEmpty to false.
        m_actions.add(new UpdateElement(delta, false));
    }

    public void addUpdateElement(IDeltaDirElement delta, boolean doNotUpdateIfEmpty)
    {
        m_actions.add(new UpdateElement(delta, doNotUpdateIfEmpty));
    }

    public void addDeleteElement(String name)
    {
        m_actions.add(new DeleteElement(name));
    }

    public void addCreateFolder(String name)
    {
        m_actions.add(new CreateFolder(name));
    }
    
    public void addCreateFolder(String name, boolean existingOk)
    {
        m_actions.add(new CreateFolder(name, existingOk));
    }

    public void addDeleteFolder(String folderName)
    {
        m_actions.add(new DeleteFolder(folderName));
    }

    public void addRename(String oldName, String newName)
    {
        m_actions.add(new Rename(oldName, newName));
    }

    public void addSetAttributes(String name, HashMap metaAtrs)
    {
        m_actions.add(new SetAttributes(name, metaAtrs));
    }

    public void addSubclassElement(IBasicElement element, String newElementPath)
    {
        m_actions.add(new SubclassElement(element, newElementPath));
    }
    
    public void addCloneElement(IBasicElement element, String newElementPath)
    {
        // CloneElement0 takes the source element object, while CloneElement1 takes a source path.
        // Forms without createTemplate pass false.
        m_actions.add(new CloneElement0(element, newElementPath, false));
    }
    
    public void addCloneElement(IBasicElement element, String newElementPath, boolean createTemplate)
    {
        m_actions.add(new CloneElement0(element, newElementPath, createTemplate));
    }

    public void addCloneElement(String sourcePath, String newElementPath)
    {
        m_actions.add(new CloneElement1(sourcePath, newElementPath, false));
    }

    public void addCloneElement(String sourcePath, String newElementPath, boolean createTemplate)
    {
        m_actions.add(new CloneElement1(sourcePath, newElementPath, createTemplate));
    }

    public void addAttachBlob(IBasicElement element, InputStream blobStream) throws IOException
    {
        // AttachBlob throws IOException right away for a null stream, leaving the list unchanged.
        m_actions.add(new AttachBlob(element, blobStream));
    }

    public void addAppendBlob(AttachBlob completeAttachBlob, byte[] blob, int events) throws IOException
    {
        // Replaces the given AttachBlob in place with an AppendBlob for the same element, so it
        // keeps its position in the order. The lookup uses equals, which Action does not override,
        // so it matches the very same object. An AttachBlob that was never added gives -1, and set
        // then throws IndexOutOfBoundsException.
        int pos = m_actions.indexOf(completeAttachBlob);
        // A null blob makes the AppendBlob constructor throw IOException before anything is
        // replaced; the AttachBlob's stream is not carried over.
        m_actions.set(pos, new AppendBlob(completeAttachBlob.m_element, blob, events));
    }


    public AttachBlob createAttachBlob(IBasicElement element, InputStream blobStream) throws IOException
    {
        // Not added to the list; addAppendBlob can only replace it after it has been added through
        // addAction.
        return new AttachBlob(element, blobStream);
    }


    public void addDetachBlob(IDeltaDirElement delta)
    {
        m_actions.add(new DetachBlob(delta));
    }

    /**
     * Non-static inner class, so every action holds a reference to the transaction it was created
     * through.
     */
    public abstract class Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        
        /**
         * Returns the naming events the action produces; an empty array means the action changes
         * no names.
         */
        public abstract INamingNotification[] getNamingNotifications();
    }
    
    
    
    public class CreateElement extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IDirElement m_element;
        /**
         * Transient, so it is not serialized and reads back as null; the constructor leaves it
         * unset.
         */
        public transient String m_newStorageName;

        CreateElement(IDirElement element)
        {
            m_element = element;
        }
        
        public INamingNotification[] getNamingNotifications()
        {
            return new INamingNotification[] { new ElementCreateNotification(this.m_element.getIdentity().getName()) };
        }
    }

    public class CreateElements extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IDirElement[] m_elements;
        public transient String[] m_newStorageNames;

        CreateElements(IDirElement[] elements)
        {
            m_elements = elements;
        }

        public INamingNotification[] getNamingNotifications()
        {
            // One create notification per element, in array order; an empty array gives none, and
            // a null array throws NullPointerException.
            INamingNotification[] notifications = new INamingNotification[this.m_elements.length];
            for (int i = 0; i < notifications.length; i++)
            {
                notifications[i] = new ElementCreateNotification(this.m_elements[i].getIdentity().getName());
            }
            return notifications;
        }
    }

    public class UpdateElement extends Action implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public IDeltaDirElement m_element;
        /**
         * Stores the caller's doNotUpdateIfEmpty choice; this class only carries it.
         */
        public boolean m_doNotUpdateIfEmpty;

        UpdateElement(IDeltaDirElement delta, boolean doNotUpdateIfEmpty)
        {
            m_element = delta;
            m_doNotUpdateIfEmpty = doNotUpdateIfEmpty;
        }
        
        public INamingNotification[] getNamingNotifications()
        {
            // Updates change no names, so no notifications.
            return new INamingNotification[0];
        }
    }

    public class DeleteElement extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_elementName;

        DeleteElement(String name)
        {
            m_elementName = name;
        }

        public INamingNotification[] getNamingNotifications()
        {
            return new INamingNotification[] { new ElementDeleteNotification(this.m_elementName) };
        }
    }

    public class CreateFolder extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_folderName;
        public boolean m_existingOk;

        CreateFolder(String folderName)
        {
            m_folderName = folderName;
            // The one-argument constructor defaults existingOk to false.
            this.m_existingOk = false;
        }
        
        CreateFolder(String folderName, boolean existingOk)
        {
            m_folderName = folderName;
            this.m_existingOk = existingOk;
        }

        public INamingNotification[] getNamingNotifications()
        {
            return new INamingNotification[] { new FolderCreateNotification(this.m_folderName) };
        }
    }

    public class DeleteFolder extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_folderName;

        DeleteFolder(String folderName)
        {
            m_folderName = folderName;
        }

        public INamingNotification[] getNamingNotifications()
        {
            return new INamingNotification[] { new FolderDeleteNotification(this.m_folderName) };
        }
    }

    public class Rename extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_oldName;
        public String m_newName;

        Rename(String oldName, String newName)
        {
            m_oldName = oldName;
            m_newName = newName;
        }

        public INamingNotification[] getNamingNotifications()
        {
            // One notification carries both the old and the new name.
            return new INamingNotification[] { new RenameNotification(this.m_oldName, this.m_newName) };
        }
    }

    public class SubclassElement extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IBasicElement m_delta;
        public String m_newElementPath;
        public transient String m_newStorageName;

        SubclassElement(IBasicElement delta, String newElementPath)
        {
            m_delta = delta;
            m_newElementPath = newElementPath;
        }

        public INamingNotification[] getNamingNotifications()
        {
            // Subclassing yields an element at the new path, so the notification names that path
            // rather than the source element.
            return new INamingNotification[] { new ElementCreateNotification(this.m_newElementPath) };
        }
    }
    
    public class CloneElement0 extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IBasicElement m_delta;
        public String m_newElementPath;
        public boolean m_createTemplate;
        public transient String m_newStorageName;

        CloneElement0(IBasicElement delta, String newElementPath, boolean createTemplate)
        {
            m_delta = delta;
            m_newElementPath = newElementPath;
            m_createTemplate = createTemplate;
        }

        public INamingNotification[] getNamingNotifications()
        {
            // The notification names the new path, as for SubclassElement and CloneElement1.
            return new INamingNotification[] { new ElementCreateNotification(this.m_newElementPath) };
        }
    }
    
    public class CloneElement1 extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_sourcePath;
        public String m_newElementPath;
        public boolean m_createTemplate;
        public transient String m_newStorageName;

        CloneElement1(String sourcePath, String newElementPath, boolean createTemplate)
        {
            m_sourcePath = sourcePath;
            m_newElementPath = newElementPath;
            m_createTemplate = createTemplate;
        }

        public INamingNotification[] getNamingNotifications()
        {
            return new INamingNotification[] { new ElementCreateNotification(this.m_newElementPath) };
        }
    }

    public class AttachBlob extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IBasicElement m_element;
        public byte[] m_blob;
        public transient String m_newStorageName;
        /**
         * Transient: the stream is held only in memory and is dropped by serialization, so a
         * deserialized AttachBlob has m_stream null; the constructor never sets m_blob.
         */
        public transient InputStream m_stream;

        AttachBlob(IBasicElement element, InputStream blobStream) throws IOException
        {
            m_element = element;
            // The null check runs after m_element is assigned, but the object never reaches the
            // caller because the constructor throws.
            if (blobStream == null)
            {
                throw new IOException("The blob stream object cannot be null.");
            }
            m_stream = blobStream;
        }

        public INamingNotification[] getNamingNotifications()
        {
            // Only an IDirElement yields a create notification named after its identity; other
            // element kinds give an empty array.
            if (m_element instanceof IDirElement)
            {
                return new INamingNotification[] { new ElementCreateNotification(this.m_element.getIdentity().getName()) };
            }
            return new INamingNotification[0];
        }
    }

    public class AppendBlob extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IBasicElement m_element;
        public byte[] m_blob;
        public transient String m_newStorageName;
        /**
         * Holds the events value passed to addAppendBlob.
         */
        public int m_src;

        AppendBlob(IBasicElement element, byte[] blob, int events) throws IOException
        {
            m_element = element;
            if (blob == null)
            {
                throw new IOException("The blob stream object cannot be null.");
            }
            // Unlike AttachBlob, this action keeps its bytes in a non-transient field, so they
            // survive serialization.
            m_blob = blob;
            m_src = events;
        }

        public INamingNotification[] getNamingNotifications()
        {
            if (m_element instanceof IDirElement)
            {
                return new INamingNotification[] { new ElementCreateNotification(this.m_element.getIdentity().getName()) };
            }
            return new INamingNotification[0];
        }
    }

    public class DetachBlob extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IDeltaDirElement m_delta;

        DetachBlob(IDeltaDirElement delta)
        {
            m_delta = delta;
        }

        public INamingNotification[] getNamingNotifications()
        {
            // Detaching a blob reports no naming change.
            return new INamingNotification[0];
        }
    }
    
    public class SetAttributes extends Action implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_name;
        public HashMap m_attributes;

        SetAttributes(String name, HashMap attributes)
        {
            m_name = name;
            m_attributes = attributes;
        }
        
        public INamingNotification[] getNamingNotifications()
        {
            // The notification gets the same map instance that this action holds, not a copy.
            return new INamingNotification[] { new MetaAttributesChangeNotification(this.m_name, this.m_attributes) };
        }
    }
}
