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
{	private static final long serialVersionUID = 0L;
	
	private static final int SERIALIZATION_VERSION = 3;
	
	/**
	 * Actions are kept in the order added; callers process them in list order.
	 */
	private ArrayList m_actions = new ArrayList();

	public ArrayList getActions() 
	{
		return this.m_actions;
	}
	
	public void addAction(Action action) 
	{
		m_actions.add(action);
	}
	
	/**
	 * 
	 * Adds a directory configuration transaction action
	 * to the transaction list at the specified index.
	 * 
	 * @param index index to place the action at
	 * @param action directory configuration transaction action
	 */
	public void addAction( int index, Action action ) 
	{
		m_actions.add( index, action);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException 
	{
        out.writeInt( DSTransaction.SERIALIZATION_VERSION );
		out.writeObject( this.m_actions );
	}	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
        int version = in.readInt();
        
        if ( version == DSTransaction.SERIALIZATION_VERSION ) 
        {
            this.m_actions = (ArrayList)in.readObject();
		} 
        else 
        {
            Util.throwSerialVersionMismatch( version, DSTransaction.SERIALIZATION_VERSION );
        }
	}
	
	public void addCreateElement(IDirElement element)
	{
		m_actions.add(new CreateElement(element));
	}
	
	/**
	 * Creates a create element action. This action is not added
	 * to the list of actions. This is used by the store manipulation
	 * methods, which are not directly transaction methods but methods
	 * that make use of the store manipulation paradigm.
	 * 
	 * @param element element to create in the store
	 * @return create element action
	 */
	public CreateElement createCreateElement( IDirElement element )
	{
		return new CreateElement( element );
	}
	
	public void addCreateElements(IDirElement[] elements)
	{
		m_actions.add(new CreateElements(elements));
	}
	
	public void addUpdateElement(IDeltaDirElement element)
	{
		m_actions.add(new UpdateElement(element, false));
	}

	public void addUpdateElement(IDeltaDirElement element, boolean doNotUpdateIfEmpty)
	{
		m_actions.add(new UpdateElement(element, doNotUpdateIfEmpty));
	}


	public void addDeleteElement(String elementName)
	{
		m_actions.add(new DeleteElement(elementName));
	}

	public void addCreateFolder(String folderName)
	{
		m_actions.add(new CreateFolder(folderName));
	}

	public void addCreateFolder(String folderName, boolean existingOk)
	{
		m_actions.add(new CreateFolder(folderName, existingOk));
	}

	public void addDeleteFolder(String folderName)
	{
		m_actions.add(new DeleteFolder(folderName));
	}
	
	public void addRename(String oldName, String newName) 
	{
		m_actions.add(new Rename(oldName, newName));
	}
	
	public void addSetAttributes(String name, HashMap attributes)
	{
		m_actions.add(new SetAttributes(name, attributes));
	}
	
	public void addSubclassElement(IBasicElement delta, String newElementPath)
	{
		m_actions.add(new SubclassElement(delta, newElementPath));
	}

	public void addCloneElement(IBasicElement delta, String newElementPath)
	{
		m_actions.add(new CloneElement0(delta, newElementPath, false));
	}
	
	public void addCloneElement(IBasicElement delta, String newElementPath, boolean createTemplate)
	{
		m_actions.add(new CloneElement0(delta, newElementPath, createTemplate));
	}

	public void addCloneElement(String sourcePath, String newElementPath)
	{
		m_actions.add(new CloneElement1(sourcePath, newElementPath, false));
	}

	public void addCloneElement(String sourcePath, String newElementPath, boolean createTemplate)
	{
		m_actions.add(new CloneElement1(sourcePath, newElementPath, createTemplate));
	}

	/**
	 * Adds an action that attaches the blob data in the stream to the element.
	 * 
	 * @param element the element to attach the blob to
	 * @param stream	stream that contains the blob data to upload
	 * @throws IOException
	 */
	public void addAttachBlob(IBasicElement element, InputStream stream) throws IOException
	{
		m_actions.add(new AttachBlob(element, stream));
	}
	
	/**
	 * Adds the next chunk of a blob to the destination store after the
	 * AttachBlob action has been done.
	 * 
	 * The blob replaces the AttachBlob in the transaction stored
	 * on the server.
	 * @param blob the AttachBlob.
	 * @param bytes byte array holding the next block to upload
	 * @param src the source host identification
	 * @throws IOException
	 */
	public void addAppendBlob(AttachBlob blob, byte[] bytes, int src) throws IOException
	{
		// The AttachBlob must already be in the list; indexOf returning -1 makes set throw. The
		// list position is kept so ordering is preserved.
		m_actions.set(m_actions.indexOf(blob), new AppendBlob(blob.m_element, bytes, src));
	}
	
	/**
	 * Creates the Blob attachement action. This action is not added
	 * to the list of actions. This is used by the store manipulation
	 * methods, which are not directly transaction methods but methods
	 * that make use of the store manipulation paradigm.
	 * 
	 * @param element the element to attach the blob to
	 * @param stream the stream whose content is to be placed in the blob
	 * @return blob attachement action
	 * @throws IOException
	 */
	public AttachBlob createAttachBlob( IBasicElement element, InputStream stream) throws IOException
	{
		return ( new AttachBlob ( element, stream ) );
	}
	
	public void addDetachBlob(IDeltaDirElement element)
	{
		m_actions.add(new DetachBlob(element));
	}
	
	/**
	 * Inner, non-static classes: each action holds a reference to its DSTransaction, which is
	 * serialized along with it.
	 */
	public abstract class Action implements Serializable
	{
		private static final long serialVersionUID = 0L;
		/**
		 * Returns an array of notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public abstract INamingNotification[] getNamingNotifications();
	}
	
	public class CreateElement extends Action implements Serializable
	{	private static final long serialVersionUID = 0L;
		
		public IDirElement m_element;
		/**
		 * Transient, so any storage name assigned after creation is lost when the action is
		 * serialized.
		 */
		public transient String m_newStorageName;
		
		CreateElement(IDirElement element)
		{
			m_element = element;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			// One creation notice for the element's own name.
			return ( new INamingNotification[]
			            {
							new ElementCreateNotification( 
									this.m_element.getIdentity().getName() ) 
			            } );
		}
	}
	
	public class CreateElements extends Action implements Serializable
	{	private static final long serialVersionUID = 0L;
		
		public IDirElement m_elements[];	
		public transient String m_newStorageNames[];

		CreateElements(IDirElement[] elements)
		{
			m_elements = elements;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			// One notice per element, in the same order as the array; an empty array gives no
			// notices.
			INamingNotification notifArray[] = new INamingNotification[ this.m_elements.length ];
			
			for ( int ii = 0; ii < notifArray.length; ii++ )
			{
				notifArray[ ii ] = new ElementCreateNotification( m_elements[ ii ].getIdentity().getName() );
			}
			
			return notifArray;
		}
	}
	
	public class UpdateElement extends Action implements Serializable
	{	private static final long serialVersionUID = 1L;
		
		public IDeltaDirElement m_element;
		public boolean m_doNotUpdateIfEmpty;
		
		UpdateElement(IDeltaDirElement element, boolean doNotUpdateIfEmpty)
		{
			m_element = element;
			m_doNotUpdateIfEmpty = doNotUpdateIfEmpty;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			// Updates change no names, so no naming notices are produced.
			return ( new INamingNotification[ ] { } );
		}
	}

	public class DeleteElement extends Action implements Serializable
	{	private static final long serialVersionUID = 0L;
		
		public String m_elementName;

		DeleteElement(String elementName)
		{
			m_elementName = elementName;
		}
		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			return ( new INamingNotification[]
			    {
					new ElementDeleteNotification( m_elementName ) 
			    } );
		}

	}


	public class CreateFolder extends Action implements Serializable
	{	private static final long serialVersionUID = 0L;
		
		public String m_folderName;
		/**
		 * False by default, so an already existing folder is not accepted unless the two-argument
		 * form is used.
		 */
		public boolean m_existingOk;
		CreateFolder(String folderName)
		{
			m_folderName = folderName;
			m_existingOk = false;
		}
		
		CreateFolder(String folderName, boolean existingOk)
		{
			m_folderName = folderName;
			m_existingOk = existingOk;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			return ( new INamingNotification[]
			         {
							new FolderCreateNotification( this.m_folderName ) 
			         } );
		}
	}

	public class DeleteFolder extends Action implements Serializable
	{	private static final long serialVersionUID = 0L;
		
		public String m_folderName;
		DeleteFolder(String folderName)
		{
			this.m_folderName = folderName;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			return ( new INamingNotification[]
			         {
							new FolderDeleteNotification( this.m_folderName ) 
			         } );
		}
	}

	public class Rename extends Action implements Serializable
	{	private static final long serialVersionUID = 0L;
		
		public String m_oldName;
		public String m_newName;
		Rename(String oldName, String newName)
		{
			m_oldName = oldName;
			m_newName = newName;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			return ( new INamingNotification[]
			         {
			             new RenameNotification( this.m_oldName, this.m_newName ) 
			         } );
		}
	}

	public class SubclassElement extends Action implements Serializable 
	{	private static final long serialVersionUID = 0L;
		
		public IBasicElement m_delta;
		public String m_newElementPath;
		public transient String m_newStorageName;
		
		SubclassElement( IBasicElement delta, String newElementPath )
		{
			m_delta = delta;
			m_newElementPath = newElementPath;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			// The new path is reported as a created element; the source element is not mentioned.
			return ( new INamingNotification[]
			         {
			             new ElementCreateNotification( this.m_newElementPath ) 
			         } );
		}
	}
	/**
	 * Clones from an element or delta given directly; CloneElement1 clones from a store path
	 * instead.
	 */
	public class CloneElement0 extends Action implements Serializable
	{	private static final long serialVersionUID = 0L;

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

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			return ( new INamingNotification[]
			         {
			             new ElementCreateNotification( this.m_newElementPath ) 
			         } );
		}
	}
	public class CloneElement1 extends Action implements Serializable 
	{	private static final long serialVersionUID = 0L;
		
		public String m_sourcePath;
		public String m_newElementPath;
		public boolean m_createTemplate;
		public transient String m_newStorageName;

		CloneElement1( String sourcePath, String newElementPath, boolean createTemplate)
		{
			m_sourcePath = sourcePath;
			m_newElementPath = newElementPath;
			m_createTemplate = createTemplate;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			return ( new INamingNotification[]
			         {
			             new ElementCreateNotification( this.m_newElementPath ) 
			         } );
		}
	}

	public class SetAttributes extends Action implements Serializable 
	{	private static final long serialVersionUID = 0L;
		
		public String m_name;
		public HashMap m_attributes;

		SetAttributes(String name, HashMap attributes)
		{
			m_name = name;
			m_attributes = attributes;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			return ( new INamingNotification[]
			         {
			             new MetaAttributesChangeNotification( this.m_name, this.m_attributes ) 
			         } );
		}
	}
	
	/**
	 * 
	 * When sending the blob to the destination an ordered list of 
	 * AttachBlob and AppendBlob actions are done.  The AppendBlob
	 * actions replace the AttachBlob instance with the correct blob
	 * reference taking into account the source of the blob
	 * 
	 *
	 */
	public class AppendBlob extends Action implements Serializable 
	{	private static final long serialVersionUID = 0L;
		
		public byte[] m_blob;
		public int m_src;
		public transient String m_newStorageName;
		public IBasicElement m_element;
		
		AppendBlob( IBasicElement element, byte[] blob, int src ) throws IOException
		{
			m_element = element; 
			// A null byte array is rejected even though the message speaks of a stream.
			if (blob == null)
			{
				throw new IOException("The blob stream object cannot be null.");
			}
			m_blob = blob;
			m_src = src;
		}
		
		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			// Only directory elements produce a notice; other element kinds produce none.
			if ( m_element instanceof IDirElement)
				return new INamingNotification[]
				         {
				             new ElementCreateNotification( this.m_element.getIdentity().getName() )
				         };
			else
				return new INamingNotification[0];
		}
	}
	public class AttachBlob extends Action implements Serializable 
	{	private static final long serialVersionUID = 0L;
		
		public byte[] m_blob;
		public IBasicElement m_element;
		public transient String m_newStorageName;
		/**
		 * The stream is transient and m_blob is never set here, so after serialization the action
		 * carries no data until AppendBlob replaces it.
		 */
		public transient InputStream m_stream;
		
		AttachBlob( IBasicElement element, InputStream stream) throws IOException
		{
			m_element = element; 
			if (stream == null)
			{
				throw new IOException("The blob stream object cannot be null.");
			}
			m_stream = stream;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications() 
		{
			if ( m_element instanceof IDirElement)
				return new INamingNotification[]
				         {
				             new ElementCreateNotification( this.m_element.getIdentity().getName() )
				         };
			else
				return new INamingNotification[0];
		}
	}
	/**
	 * This class is a subclass of Action to detach a blob from a given 
	 * directory element within the store.
	 * 
	 */
	public class DetachBlob extends Action implements Serializable 
	{	private static final long serialVersionUID = 0L;
		
		public IDeltaDirElement m_delta;
		DetachBlob(IDeltaDirElement delta)
		{
			m_delta = delta;
		}

		/**
		 * Returns an array of naming notification objects which indicate the
		 * changes effected by this action.
		 *  
		 * @return an array of naming notification objects
		 */
		public INamingNotification[] getNamingNotifications( ) 
		{
			// Detaching a blob renames nothing, so there are no naming notices.
			return ( new INamingNotification[ ] { } );
		}
	}
}
