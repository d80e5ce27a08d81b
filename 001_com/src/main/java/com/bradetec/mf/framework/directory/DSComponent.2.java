package com.bradetec.mf.framework.directory;

import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mx.util.IEmptyArray;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent,
											com.bradetec.mf.common.ILogger, IClassLoaderUtility, 
											IValidationConstants, IHandlerConstants, IDebuggingMasks,
											IFaultTolerantDS, IGlobalComponentListener
{
	/**
	 * Created once in the static block as the element at "/_MFSystem/dsStartup" with type
	 * "startup" and version "2.0". Every instance shares it.
	 */
	private static IDirElement m_dsStartupElement = null;
	// names of the operations whose method lookup failed while building the list of operations
	private static String methodsWithErrors = "";
    
	/**
	 * Signature of the leaseLock operation: lock name, key and lease duration, in the same order
	 * as the parameter infos built for leaseLock below.
	 */
	private static final String[] LEASE_LOCK_SIGNATURE = new String[] 
        {String.class.getName(), String.class.getName(), Integer.class.getName() };
    /**
     * Signature of the releaseLock operation: lock name and key, matching the releaseLock
     * parameter infos below.
     */
    private static final String[] RELEASE_LOCK_SIGNATURE = new String[] 
        {String.class.getName(), String.class.getName() }; 

	/**
	 * Separator used between the levels of a directory path.
	 */
	public static final String MF_DIR_SEPARATOR_STRING = new String(new char[] {'/'});    

    /**
     * Read once at class load. Any case of "true" enables it, and any other value, or no property
     * at all, leaves it false.
     */
    private static boolean m_startActive = false;
    /**
     * List of the MBean attributes
     */
    private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
    /**
     * List of the MBean operations
     */
    private static final ArrayList OPERATION_INFOS = new ArrayList();
    /**
     * List of the MBean events emitted
     */
    private static final ArrayList NOTIFICATION_INFOS = new ArrayList();
	
	/**
	 * Runs once when the class is loaded, before any instance exists, so every instance shares the
	 * attribute, operation and notification lists built here.
	 */
	static
	{
		// start as active when -Dsonicsw.mf.DS.startactive=true
        m_startActive = System.getProperty("bradetec.mf.DS.startactive", "false")
                          .equalsIgnoreCase("true");
		//
		// Initialize the attributes
		//
		// Fault Tolerance
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo("FaultToleranceRole", String.class.getName(), "The fault tolerant role of the DS (primary or backup) or null if not fault tolerant.", true, false, false) );
		// Declared as Short, so JMX clients read the state as a boxed short, not an int.
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo("FaultTolerantState", Short.class.getName(), "The current fault tolerant state of this Directory Service.", true, false, false) );
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo("FaultTolerantStateString", String.class.getName(), "The description of the current fault tolerant state of this Directory Service.", true, false, false) );
		// The only attribute declared writable here. The other three are read-only.
		ATTRIBUTE_INFOS.add( new MBeanAttributeInfo("AllowFailover", Boolean.class.getName(), "When this Directory Service is in a standby state and this attribute is set to 'false', fault tolerant failover to active will not occur.", true, true, false) );
		
		//
		// Initialize the operations
		//
        // Getters
        MBeanParameterInfo[] mbParamInfos = null;

		// Operations described by hand, such as this one, state their name, parameters and return
		// type explicitly. Nothing checks that a matching method exists, so the text here must be
		// kept in step with the real method.
		OPERATION_INFOS.add( new MBeanOperationInfo("getDomain", "Gets the domain name for the configuration domain the Directory Service maintains.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, String.class.getName(), MBeanOperationInfo.INFO) );
        // One variable is reused for every reflective lookup below. Each try block assigns it
        // again before the matching add.
        Method method = null;
        try
		{
        	// Operations built from a Method take their name, signature and return type from the
        	// public method found by reflection. The signature must therefore match a public
        	// method of this class exactly, boxed types included. For example, Boolean.class will
        	// not match a method declared with a primitive boolean.
        	method = DSComponent.class.getMethod("getView", IEmptyArray.EMPTY_CLASS_ARRAY);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The MBeanOperationInfo(String, Method) constructor reads the parameters and return type
		// from the method. If the lookup above throws, method keeps whatever value it held before,
		// so this line runs either way.
		OPERATION_INFOS.add( new MBeanOperationInfo("getView", method) );

		OPERATION_INFOS.add( new MBeanOperationInfo("getDirectoryServiceVersion", "Gets the Directory Service version.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Integer.class.getName(), MBeanOperationInfo.INFO) );
		OPERATION_INFOS.add( new MBeanOperationInfo("getDirectoryServiceReleaseVersion", "Gets the Directory Service release version.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, String.class.getName(), MBeanOperationInfo.INFO) );
		        
        try
		{
        	method = DSComponent.class.getMethod("setView", IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setView", method) );
        
        try
		{
        	method = DSComponent.class.getMethod("setViewGetToken", IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setViewGetToken", method) );
        
        try
		{
        	method = DSComponent.class.getMethod("getBlob", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Overloads are added as separate entries with the same name. JMX tells them apart by
		// parameter types, so the order of entries does not matter.
		OPERATION_INFOS.add( new MBeanOperationInfo("getBlob", method) );
				
        try
		{
        	method = DSComponent.class.getMethod("getBlob", String.class, Boolean.class, Integer.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getBlob", method) );
        
        try
		{
        	method = DSComponent.class.getMethod("getBlobByLogicalName", String.class);
		}
		catch(Exception e)
		{
			// Only some lookup failures add their names to methodsWithErrors. Others only print
			// the stack trace.
			methodsWithErrors += ", getBlobByLogicalName";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getBlobByLogicalName", method) );
					        
		try
		{
        	method = DSComponent.class.getMethod("getElement", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElement", method) );
		
				
		try
		{
        	method = DSComponent.class.getMethod("logicalToStorage", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("logicalToStorage", method) );
        
       
		try
		{
        	method = DSComponent.class.getMethod("storageToLogical", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("storageToLogical", method) );
        
        try
		{
        	method = DSComponent.class.getMethod("getElement", String.class, Boolean.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElement", method) );		
		
		try
		{
        	method = DSComponent.class.getMethod("getElementIfUpdated", Long.class, String.class, IElementIdentity.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElementIfUpdated", method) );		
				        
							        
		try
		{
        	method = DSComponent.class.getMethod("getElements", Query.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElements", method) );
        
		try
		{
        	method = DSComponent.class.getMethod("getElements", Query.class, Boolean.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElements", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("getIdentity", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getIdentity", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("getAllElements", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getAllElements", method) );
						        
		try
		{
        	method = DSComponent.class.getMethod("getAllElementsCompressed", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getAllElementsCompressed", method) );
		        
		try
		{
        	method = DSComponent.class.getMethod("listAll", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listAll", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("listDirectories", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listDirectories", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("listElements", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listElements", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("detachBlob", IDeltaDirElement.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("detachBlob", method) );
		
				
		try
		{
        	method = DSComponent.class.getMethod("deleteElement", String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteElement", method) );

		try
		{
        	method = DSComponent.class.getMethod("unSubclassElement", String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("unSubclassElement", method) );
		
		//
		// directory service operations
		//
		try
		{
        	method = DSComponent.class.getMethod("createDirectory", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("createDirectory", method) );
						
		             
		try
		{
        	method = DSComponent.class.getMethod("deleteDirectory", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteDirectory", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("deleteDirectory", String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteDirectory", method) );
		
		
		try
		{
        	// byte[].class must match the declared array parameter exactly. A boxed or differently
        	// typed array would not be found.
        	method = DSComponent.class.getMethod("attachBlob", IBasicElement.class, byte[].class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("attachBlob", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("appendBlob", IBasicElement.class, byte[].class, Integer.class, Boolean.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("appendBlob", method) );

		try
		{
        	method = DSComponent.class.getMethod("setElement", IBasicElement.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setElement", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("upgrade5to6", String.class, String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("upgrade5to6", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("setElementReleaseVersion", String.class, String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setElementReleaseVersion", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("setElements", IBasicElement[].class, String[].class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setElements", method) );


		try
		{
        	method = DSComponent.class.getMethod("cloneElement", String.class, String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneElement", method) );


		try
		{
        	method = DSComponent.class.getMethod("cloneElement", IBasicElement.class, String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneElement", method) );

		
		try
		{
        	method = DSComponent.class.getMethod("cloneElement", String.class, String.class, Boolean.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneElement", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("cloneElement", IBasicElement.class, String.class, Boolean.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneElement", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("subclassElement", IBasicElement.class, String.class, IDeltaView.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("subclassElement", method) );
					
				        
        try
		{
        	method = DSComponent.class.getMethod("exportElementToXML", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("exportElementToXML", method) );

		try
		{
        	method = DSComponent.class.getMethod("exportDSBootFileString", String.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        OPERATION_INFOS.add( new MBeanOperationInfo("exportDSBootFileString", method) );

        // Hand-described operation with one String parameter named dirName, returning the export
        // as a single String.
        mbParamInfos = new MBeanParameterInfo[] 
            { new MBeanParameterInfo("dirName", String.class.getName(), "The Directory Service directory to export.") };
		OPERATION_INFOS.add( new MBeanOperationInfo("exportDirectoryToXML", "Exports (returns) the given Directory Service directory as an single XML document. Warning: The returned string may be very large.", mbParamInfos, String.class.getName(), MBeanOperationInfo.ACTION ) );
		
		// The return type is given as Void for operations that return nothing. Clients read it as
		// the class name of Void.
		OPERATION_INFOS.add( new MBeanOperationInfo("dumpContentsToXML", "Dumps an entire directory into an XML document in the current working directory of the container hosting the DS. The dump file will be named \"dump.<domain name>.<n>.xml\" where <n> is a version number one greater than existing dump files (starting at 0).", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION) );
		mbParamInfos = new MBeanParameterInfo[]	{ new MBeanParameterInfo("XMLDocument", String.class.getName(), "The XML formatted content to be imported.") };
		OPERATION_INFOS.add( new MBeanOperationInfo("importFromXML", "Import a directory or an element from an XML document.", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

		OPERATION_INFOS.add( new MBeanOperationInfo("listExternalDomainWithManagementSPI", "Return list of external domain descriptors that have been configured with Management SPI.", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, String[].class.getName(), MBeanOperationInfo.INFO) );
		mbParamInfos = new MBeanParameterInfo[]	{ new MBeanParameterInfo("mfDomainDescriptor", String.class.getName(), "The name of the external domain") };
		OPERATION_INFOS.add( new MBeanOperationInfo("reloadExternalAuthenticationDomain", "Reloads the external domain that matches the descriptor passed in.", mbParamInfos, Boolean.class.getName(), MBeanOperationInfo.ACTION) );

		// Parameters in call order: backup directory first, then the overwrite flag.
		mbParamInfos = new MBeanParameterInfo[]	
            { new MBeanParameterInfo("backupDir", String.class.getName(), "The directory to use for the backup")
            , new MBeanParameterInfo("overwrite", Boolean.class.getName(), "Overwrite the existing DS if there is one in the backup directory") };
		OPERATION_INFOS.add( new MBeanOperationInfo("startBackup", "Start the backup process asynchronously", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );
		OPERATION_INFOS.add( new MBeanOperationInfo("getBackupStatus", "Return a BackupStatus object with information about the last backup", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, IBackupStatus.class.getName(), MBeanOperationInfo.INFO) );

        // Locks
        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("lockName", String.class.getName(), "The name of the lock to be acquired.")
            , new MBeanParameterInfo("key", String.class.getName(), "The key under which the lock (if acquired) should be held.")
            , new MBeanParameterInfo("leaseDuration", Integer.class.getName(), "The duration the lock lease will remain in effect (cannot be (re)acquired using a different key). After the duration has expired the lock can be acquired under a different key.")
            };
        // The parameter infos above follow the same order as LEASE_LOCK_SIGNATURE: lockName, key,
        // leaseDuration.
        OPERATION_INFOS.add( new MBeanOperationInfo("leaseLock", "Leases the named lock against the given key for the given period. Returns true if the the lock was successfully acquired, false if not.", mbParamInfos, Boolean.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("lockName", String.class.getName(), "The name of the acquired lock.")
            , new MBeanParameterInfo("key", String.class.getName(), "The key under which the lock was acquired.")
            };
        // The parameters follow the order of RELEASE_LOCK_SIGNATURE: lockName, key.
        OPERATION_INFOS.add( new MBeanOperationInfo("releaseLock", "Releases a previously acquired lock (if that lock is still held against the given key).", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );


		//
		// file service operations
		// 
		try
		{
        	method = DSComponent.class.getMethod("attachFSBlob", IBasicElement.class, byte[].class);
		}
		catch(Exception e)
		{
			// The recorded name carries a suffix so that a failure can be told apart from other
			// operations with similar names.
			methodsWithErrors += ", attachFSBlob2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("attachFSBlob", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("appendFSBlob", IBasicElement.class, byte[].class, Integer.class, Boolean.class);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("appendFSBlob", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("cloneFSBlob", String.class, String.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSBlob";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSBlob", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("cloneFSElement", IBasicElement.class, String.class);	
		}
		catch(Exception e)
		{
			// The numeric suffixes 1 to 4 identify which cloneFSElement overload failed, in the
			// order the overloads are looked up here.
			methodsWithErrors += ", cloneFSElement1";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSElement", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("cloneFSElement", IBasicElement.class, String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSElement2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSElement", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("cloneFSElement", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSElement3";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSElement", method) );
					        						        
		try
		{
        	method = DSComponent.class.getMethod("cloneFSElement", String.class, String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", cloneFSElement4";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("cloneFSElement", method) );
				
		try
		{
        	method = DSComponent.class.getMethod("createFolder", String.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", createFolder";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("createFolder", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("createFolder", String.class, Boolean.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", createFolder";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("createFolder", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("copyFiles", String.class, String.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", copyFiles";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("copyFiles", method) );
		
						
		try
		{
	
        	method = DSComponent.class.getMethod("createFSElement", IDirElement.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", createFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("createFSElement", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("defineElementMetaAttributes", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", defineElementMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("defineElementMetaAttributes", method) );
		
						
		try
		{
        	method = DSComponent.class.getMethod("defineFolderMetaAttributes", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", defineFolderMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("defineFolderMetaAttributes", method) );
		       	
		try
		{
        	method = DSComponent.class.getMethod("deleteFolder", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", deleteFolder";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteFolder", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("deleteFSElement", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", deleteFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("deleteFSElement", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("detachFSBlob", IDeltaDirElement.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", detachFSBlob";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("detachFSBlob", method) );
		
           
		try
		{
        	method = DSComponent.class.getMethod("executeTransaction", IDSTransaction.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", executeTransaction";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("executeTransaction", method) );
		        	
		try
		{
        	// An empty class array looks up the no-argument overload.
        	method = DSComponent.class.getMethod("getBackReferenceTypes", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getBackReferenceTypes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getBackReferenceTypes", method) );
        
		try
		{
        	// Hashtable.class must match the declared parameter type exactly. A method declared
        	// with Map would not be found.
        	method = DSComponent.class.getMethod("getCreateContainerConfiguration", String.class, String.class, String.class, Hashtable.class, Hashtable.class);
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getCreateContainerConfiguration";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getCreateContainerConfiguration", method) );
		        
		try
		{
		
        	method = DSComponent.class.getMethod("getReferences", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getReferences";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getReferences", method) );
				
	    try
		{
	    
        	method = DSComponent.class.getMethod("getDefinedElementMetaAttributes", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getDefinedElementMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getDefinedElementMetaAttributes", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("getDefinedFolderMetaAttributes", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getDefinedFolderMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getDefinedFolderMetaAttributes", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("getElementsByLogicalNames", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getElementsByLogicalNames ";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getElementsByLogicalNames", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("getFSBlob", String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSBlob";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSBlob", method) );
		

		try
		{
        	method = DSComponent.class.getMethod("getFSBlob", String.class, Boolean.class, Integer.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSBlob";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSBlob", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("getFiles", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFiles";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFiles", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("getFiles", String.class, Boolean.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFiles";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFiles", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElement1";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElement", method) );
		
				
		try
		{
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElement2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElement", method) );

			  
		try
		{
        	method = DSComponent.class.getMethod("getFSElement", String.class, Boolean.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElement3";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElement", method) );
		
					        
		try
		{
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElements1";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElements", method) );
						

		try
		{
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElements2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElements", method) );
					        

		try
		{
        	// The four-argument overload also takes a QueryBatch after the two Boolean flags.
        	method = DSComponent.class.getMethod("getFSElements", Query.class, Boolean.class, Boolean.class, QueryBatch.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElements3";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElements", method) );
	
		try
		{
        	method = DSComponent.class.getMethod("getFSElements", String.class, Boolean.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSElements4";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSElements", method) );

		
		try
		{
        	method = DSComponent.class.getMethod("getFSIdentity", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getFSIdentity";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getFSIdentity", method) );

		
		try
		{
        	method = DSComponent.class.getMethod("getMetaAttributes", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", getMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getMetaAttributes", method) );
		       	
		try
		{
        	method = DSComponent.class.getMethod("listFolders", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listFolders";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listFolders", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("listAllFolders", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listAllFolders";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listAllFolders", method) );
		        	
		try
		{
        	method = DSComponent.class.getMethod("listFSAll", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listFSAll";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listFSAll", method) );
			
		
		
		try
		{
        	method = DSComponent.class.getMethod("listFSAll", String.class, Boolean.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listFSAll";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listFSAll", method) );
		        										
		try
		{
        	method = DSComponent.class.getMethod("recursiveList", String.class, Boolean.class, Boolean.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", recursiveList";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("recursiveList", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("listFSElements", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", listFSElements";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("listFSElements", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("rebuildBackReferences", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", rebuildBackReferences";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("rebuildBackReferences", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("repairReferences", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", repairReferences";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("repairReferences", method) );
        
		try
		{
        	method = DSComponent.class.getMethod("rename", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", rename";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("rename", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("renameFolder", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", renameFolder";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("renameFolder", method) );
		
		
		try
		{           
        	method = DSComponent.class.getMethod("renameFile", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", renameFile";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("renameFile", method) );
		               
		try
		{
        	method = DSComponent.class.getMethod("resetBackReferences", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", resetBackReferences";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("resetBackReferences", method) );
		

		try
		{
        	method = DSComponent.class.getMethod("revertToTemplate", String.class, AttributeName[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", revertToTemplate";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("revertToTemplate", method) );
    
       
		try
		{
        	method = DSComponent.class.getMethod("setBackReferenceTypes", String[].class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setBackReferenceTypes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setBackReferenceTypes", method) );
		
	
		try
		{
        	method = DSComponent.class.getMethod("setComplexStorageHint", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setComplexStorageHint";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setComplexStorageHint", method) );
		
		
		try
		{
        	// HashMap.class must match the declared parameter type exactly. A method declared with
        	// Map would not be found.
        	method = DSComponent.class.getMethod("setMetaAttributes", String.class, HashMap.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setMetaAttributes", method) );
		
		try
		{
        	method = DSComponent.class.getMethod("getStorageToLogicalMap", IEmptyArray.EMPTY_CLASS_ARRAY);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setMetaAttributes";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("getStorageToLogicalMap", method) );
	
		try
		{
        	method = DSComponent.class.getMethod("setStorageHint", String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setStorageHint1";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setStorageHint", method) );
		
		
		try
		{
        	method = DSComponent.class.getMethod("setStorageHint", String.class, String.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", setStorageHint2";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("setStorageHint", method) );
				
		try
		{
        	method = DSComponent.class.getMethod("subclassFSElement", IBasicElement.class, String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", subclassFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("subclassFSElement", method) );
		
	
		try
		{
        	method = DSComponent.class.getMethod("unSubclassFSElement", String.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", unSubclassFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("unSubclassFSElement", method) );
			
	
		try
		{
        	method = DSComponent.class.getMethod("updateFSElement", IDeltaDirElement.class);	
		}
		catch(Exception e)
		{
			methodsWithErrors += ", updateFSElement";
			e.printStackTrace();
		}
		OPERATION_INFOS.add( new MBeanOperationInfo("updateFSElement", method) );

    	//
		// permissions methods
		// 
        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to set permissions on")
            , new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
            , new MBeanParameterInfo("permissions", IManagementPermission[][].class.getName(), "Permissions to set on the paths")
            };
		OPERATION_INFOS.add( new MBeanOperationInfo("setManagementPermissions", "Set manage or configure permissions to the paths indicated", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to get permissions for")
            , new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
            };
		OPERATION_INFOS.add( new MBeanOperationInfo("getManagementPermissions", "Return the manage or configure permissions for the paths indicated", mbParamInfos, IManagementPermission[][].class.getName(), MBeanOperationInfo.INFO) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to remove permissions from")
            , new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
            , new MBeanParameterInfo("principals", String[][].class.getName(), "Principals with permissions to be removed")
            };
        // Two removeManagementPermissions overloads are declared by hand. One takes a principals
        // argument as its third parameter, and the other (below) removes permissions without
        // naming principals.
        OPERATION_INFOS.add( new MBeanOperationInfo("removeManagementPermissions", "Remove manage or configure permissions from the paths indicated", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("paths", String[][].class.getName(), "Logical paths of folders, components and elements to remove permissions from")
            , new MBeanParameterInfo("type", String.class.getName(), "Type of permissions, manage or configure")
            };
        OPERATION_INFOS.add( new MBeanOperationInfo("removeManagementPermissions", "Remove manage or configure permissions from the paths indicated", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

		OPERATION_INFOS.add( new MBeanOperationInfo("removeAllManagementPermissions", "Remove all management permissions", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION ) );
		OPERATION_INFOS.add( new MBeanOperationInfo("setDefaultManagementPermissions", "Set default permissions for the Administrators group", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION ) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("forUpdate", Boolean.class.getName(), "Whether the returned element should allow updates to it")
            };
        // Returns the domain element. forUpdate chooses whether the returned element allows
        // changes.
        OPERATION_INFOS.add( new MBeanOperationInfo("getDomainElement", "Return the element containing the domain-wide management security and auditing settings", mbParamInfos, IDirElement.class.getName(), MBeanOperationInfo.INFO) );
        
        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("element", IDeltaDirElement.class.getName(), "The element modifications")
            };
        OPERATION_INFOS.add( new MBeanOperationInfo("setDomainElement", "Sets the domain-wide security and audit settings", mbParamInfos, IDeltaDirElement.class.getName(), MBeanOperationInfo.INFO) );

        // Change notification control
        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("containerID", String.class.getName(), "Name of the container to which we halt notifications")
            , new MBeanParameterInfo("allowTypes", String[].class.getName(), "The container will continue to receive notifications for changes of this type")
            };
        // allowTypes lists the element types whose change notifications still reach the suspended
        // container.
        OPERATION_INFOS.add( new MBeanOperationInfo("suspendChangeNotifications", "Stops sending change notifications to a container, optionally lets notifications through for element types in allowTypes", mbParamInfos, Void.class.getName(), MBeanOperationInfo.INFO) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("containerID", String.class.getName(), "Name of the container to which the DS will resume notifications")
            };
        OPERATION_INFOS.add( new MBeanOperationInfo("resumeChangeNotifications", "Resumes sending change notifications to a container, used in testing", mbParamInfos, Void.class.getName(), MBeanOperationInfo.INFO) );

        OPERATION_INFOS.add( new MBeanOperationInfo("resumeAllChangeNotifications", "Resumes sending change notifications to all containers, used in testing", IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("subscriber", String.class.getName(), "Runtime ID of the container registering notifications")
            , new MBeanParameterInfo("logicalName", String.class.getName(), "Logical name of the configuration which the container is interested in")
            };
        // The subscriber is the runtime ID of the container, and logicalName names the
        // configuration it wants change notifications for.
        OPERATION_INFOS.add( new MBeanOperationInfo("registerInterestInChanges", "Register the interest of the container in changes to the configuration named by the logical name", mbParamInfos, Void.class.getName(), MBeanOperationInfo.ACTION) );

        mbParamInfos = new MBeanParameterInfo[]
            { new MBeanParameterInfo("url", String.class.getName(), "\"sonicrn:///\" URL to be resolved")
            };
        // Takes the URL as a plain String and returns the substituted form as a String.
        OPERATION_INFOS.add( new MBeanOperationInfo("resolveURL", "Resolve the given \"sonicrn:///\" URL to its full substituted form. For internal (Sonic) use.", mbParamInfos, String.class.getName(), MBeanOperationInfo.INFO) );

		//
		// Initialize the notifications
		//
        String[] notifTypes = null;

        // Each notification type is a three-part array: a category text, a subcategory text and a
        // short event name. The index into each text table selects the category; the table
        // contents are defined by INotification.
        notifTypes = new String[]{ INotification.CATEGORY_TEXT[3]
                                 , INotification.SUBCATEGORY_TEXT[3]
                                 , "Change" 
                                 };
        // The class name is given as a string rather than a class literal, so this class needs no
        // compile-time dependency on the client notification class.
        NOTIFICATION_INFOS.add( new MBeanNotificationInfo( notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Configuration change(s) propagated by the Directory Services." ) );  

        notifTypes = new String[]{ INotification.CATEGORY_TEXT[0]
                                 , INotification.SUBCATEGORY_TEXT[0]
                                 , "Failover" 
                                 };
        NOTIFICATION_INFOS.add( new MBeanNotificationInfo( notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "Standby service has failed over to become the active service." ) );  

        notifTypes = new String[]{ INotification.CATEGORY_TEXT[0]
                                 , INotification.SUBCATEGORY_TEXT[5]
                                 , "ConfigurePermissionDenied" 
                                 };
        NOTIFICATION_INFOS.add( new MBeanNotificationInfo( notifTypes, "com.bradetec.mf.jmx.client.MFNotification", "User has been denied permission to perform a configuration task." ) );  

		//
		// Create the defining tree element
		//
		m_dsStartupElement = ElementFactory.createElement("/_MFSystem/dsStartup", "startup", "2.0");
		// The list is only printed when at least one lookup that records its name failed. Many
		// lookups only print a stack trace and add nothing here, so an empty list does not prove
		// that every lookup succeeded.
		if (methodsWithErrors.length() > 0)
		{
			System.out.println("Methods with errors == " + methodsWithErrors);
		}

	}
}
