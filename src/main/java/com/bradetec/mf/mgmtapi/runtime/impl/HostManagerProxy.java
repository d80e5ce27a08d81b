/*
 * Drives a remote component that handles files, containers and command execution through a
 * JMSConnectorClient, mostly by invoking a named operation with an argument array and a matching
 * static array of parameter class names. Most methods cast the response to a result type and wrap
 * any exception in ProxyRuntimeException. putFiles and getFiles do more than forward: putFiles
 * zips a local file or directory with fileToBytes and sends the bytes to the remote bytesToFile
 * operation, while getFiles fetches zipped bytes from the remote fileToBytes operation and expands
 * them locally with bytesToFile. Failures in these local helpers come back as unsuccessful results
 * carrying a message and stack trace, not as exceptions.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData;
import com.bradetec.mf.common.util.ZipSerializer;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.util.IEmptyArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * Proxy for remote calls to the host manager component.
 *
 */
public final class HostManagerProxy extends AbstractProxy implements IHostManagerProxy
{
    /** Platform dependent new line string. */
    private static final String NEWLINE = System.getProperty( "line.separator" );
    
    /**
     * Hands the connector and component name to the superclass, whose m_connector and m_objectName
     * fields every remote call in this class targets.
     */
    public HostManagerProxy( JMSConnectorClient connector, ObjectName jmxComponentName )
    {
        super( connector, jmxComponentName );
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#getJVMProperties()
     */
    @Override
    public Properties getJVMProperties()
    {
        try
        {
            Object response = m_connector.invoke( 
                                    m_objectName, 
                                    "getJVMProperties", 
                                    IEmptyArray.EMPTY_OBJECT_ARRAY, 
                                    IEmptyArray.EMPTY_STRING_ARRAY );
            
            // The cast is inside the try, so a response of another type is reported as
            // ProxyRuntimeException, and a null response is returned as null.
            return ( Properties ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * Class names for the four downloadFileFromDS arguments. The two flags are declared as
     * java.lang.Boolean, so downloadFileFromDS boxes its primitive booleans with Boolean.valueOf
     * to match.
     */
    private final static String[] DOWNLOAD_FROM_DS_SIGNATURE = 
                                      new String[] { String.class.getName(), 
                                                     String.class.getName(),
                                                     Boolean.class.getName(),
                                                     Boolean.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#downloadFileFromDS( String, String, boolean, boolean )
     */
    @Override
    public IRemoteCallResult downloadFileFromDS( 
                                 String dsFilePath, 
                                 String destinationFilePath,
                                 boolean rewriteIfExists,
                                 boolean expandZip )
    {
        try
        {
            // The argument array follows DOWNLOAD_FROM_DS_SIGNATURE position by position; changing
            // the order in one without the other would select a different or missing remote
            // operation.
            Object response = m_connector.invoke( m_objectName, 
                                                  "downloadFileFromDS", 
                                                  new Object[] {dsFilePath, 
                                                                destinationFilePath,
                                                                Boolean.valueOf( rewriteIfExists ),
                                                                Boolean.valueOf( expandZip ) }, 
                                                  DOWNLOAD_FROM_DS_SIGNATURE );
            
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }
    
    /**
     * The first entry is taken from the runtime class of IEmptyArray.EMPTY_BYTE_ARRAY rather than
     * written out, so it follows that constant's array type; the first argument putFiles sends is
     * a byte[].
     */
    private final static String[] PUT_FILE_SIGNATURE = 
                                      new String[] { IEmptyArray.EMPTY_BYTE_ARRAY.getClass().getName(),
                                                     String.class.getName(),
                                                     Boolean.class.getName()
                                                   };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#putFiles( String, String, boolean )
     */
    @Override
    public IRemoteCallResult putFiles( 
                                 String sourceFilePath, 
                                 String destinationFilePath,
                                 boolean rewriteIfExists )
    {
        try
        {
            // Zips the local source first; a missing file or a zip failure returns that
            // unsuccessful result straight to the caller, and no remote call is made.
            RemoteCallResultWithData result = fileToBytes( sourceFilePath );
            if( result.isSuccessful() == false )
            {
                return result;
            }

            // The zipped bytes go to the remote operation named bytesToFile together with the
            // destination path and the boxed overwrite flag; the returned result comes from the
            // remote side.
            Object response = m_connector.invoke( m_objectName, 
                                                  "bytesToFile", 
                                                  new Object[] {( byte[] ) result.getData(), 
                                                                destinationFilePath, 
                                                                Boolean.valueOf( rewriteIfExists ) }, 
                                                  PUT_FILE_SIGNATURE );
            
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }
   
    private final static String[] LIST_DIRECTORY_SIGNATURE = 
                                      new String[] { String.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#listDirectory( String )
     */
    @Override
    public IFileDescriptor[] listDirectory( String directoryPath )
    {
        try
        {
            Object response = m_connector.invoke( m_objectName, 
                                                  "listDirectory", 
                                                  new Object[] { directoryPath }, 
                                                  LIST_DIRECTORY_SIGNATURE );
                                                  
            // An array of IFileDescriptor is expected; a null response passes the cast and is
            // returned as null.
            return ( IFileDescriptor[] ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }
    
    /**
     * The three setupContainer overloads invoke the same remote operation name and are told apart
     * only by their signature arrays: (Properties, String), (String, String, Properties, String)
     * and (String, Properties, String).
     */
    private final static String[] SETUP_CONTAINER_SIGNATURE = 
                                      new String[] { Properties.class.getName(),
                                                     String.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#setupContainer( Properties, String )
     */
    @Override
    public IRemoteCallResult setupContainer(Properties properties, String INIEncryptionPassword)
    {
        try
        {
            Object response = m_connector.invoke( m_objectName, 
                                                  "setupContainer", 
                                                  new Object[] { properties, INIEncryptionPassword }, 
                                                  SETUP_CONTAINER_SIGNATURE );
            
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }     

    private final static String[] HOME_SETUP_CONTAINER_SIGNATURE = 
                                        new String[] { String.class.getName(),
                                                       String.class.getName(),
                                                       Properties.class.getName(), 
                                                       String.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#setupContainer( String, String, Properties, String )
     */
    @Override
    public IRemoteCallResult setupContainer(String sonicHome, 
                                            String launcherVersion, 
                                            Properties properties,
                                            String INIEncryptionPassword)
    {
        try
        {
            // Same operation name as the two-argument overload; the four-entry
            // HOME_SETUP_CONTAINER_SIGNATURE selects the variant that also takes sonicHome and
            // launcherVersion.
            Object response = m_connector.invoke( m_objectName, 
                                                  "setupContainer", 
                                                  new Object[] { sonicHome, launcherVersion, properties, INIEncryptionPassword }, 
                                                  HOME_SETUP_CONTAINER_SIGNATURE );
        
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }     

    private final static String[] INSTALL_LAUNCHER_SIGNATURE = 
                                      new String[] { String.class.getName() };
	/*
	 * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#installLauncher( String )
	 */
	@Override
	public IRemoteCallResult installLauncher( String targetSonicHome ) {
        try
        {
            // Sends the single path string and returns the remote result unchanged.
            Object response = m_connector.invoke( m_objectName, 
                                                  "installLauncher", 
                                                  new Object[] { targetSonicHome }, 
                                                  INSTALL_LAUNCHER_SIGNATURE );
                                                  
            return ( IRemoteCallResult )response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
	}

    
    private final static String[] SETUP_FROM_CONFIG_CONTAINER_SIGNATURE = 
                                      new String[] { String.class.getName(),
                                                     Properties.class.getName(),
                                                     String.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#setupContainer( String, Properties, String )
     */
    @Override
    public IRemoteCallResult setupContainer(String containerDSPath, 
                                            Properties properties, 
                                            String INIEncryptionPassword )
    {
        try
        {
            // Third setupContainer variant, selected by SETUP_FROM_CONFIG_CONTAINER_SIGNATURE,
            // whose leading String distinguishes it from the two-argument form.
            Object response = m_connector.invoke( m_objectName, 
                                                  "setupContainer", 
                                                  new Object[] { containerDSPath, properties, INIEncryptionPassword }, 
                                                  SETUP_FROM_CONFIG_CONTAINER_SIGNATURE );
            
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }      
    
    /**
     * The flag is declared as java.lang.Boolean, which is why both launchContainer overloads box
     * their primitive argument.
     */
    private final static String[] LAUNCH_CONTAINER_SIGNATURE = 
                                      new String[] { String.class.getName(),
                                                     Boolean.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#launchContainer( String, boolean )
     */
    @Override
    public IRemoteCallResult launchContainer(String containerName, boolean launchAsWindowsService)
    {
        try
        {
            // launchAsWindowsService is boxed with Boolean.valueOf so the argument type matches
            // the Boolean signature entry.
            Object response = m_connector.invoke( m_objectName, 
                                                  "launchContainer", 
                                                  new Object[] { containerName, 
                                                                 Boolean.valueOf( launchAsWindowsService ) }, 
                                                  LAUNCH_CONTAINER_SIGNATURE );
            
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }    

    private final static String[] LAUNCH_AT_OTHER_HOME_CONTAINER_SIGNATURE = 
                                      new String[] { String.class.getName(),
                                                     String.class.getName(),
                                                     Boolean.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#launchContainer( String, String, boolean )
     */
    @Override
    public IRemoteCallResult launchContainer( String sonicHome, 
                                              String containerName, 
                                              boolean launchAsWindowsService )
    {
        try
        {
            // Shares the launchContainer operation name with the two-argument overload; the extra
            // leading String in LAUNCH_AT_OTHER_HOME_CONTAINER_SIGNATURE picks this variant.
            Object response = m_connector.invoke( m_objectName, 
                                                  "launchContainer", 
                                                  new Object[] { sonicHome, 
                                                                 containerName, 
                                                                 Boolean.valueOf( launchAsWindowsService ) }, 
                                                  LAUNCH_AT_OTHER_HOME_CONTAINER_SIGNATURE );
            
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }
        
    private final static String[] REMOVE_CONTAINER_SIGNATURE = 
                                      new String[] { String.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#removeContainer( String )
     */
    @Override
    public IRemoteCallResult removeContainer( String containerName )
    {
        try
        {
            // Sends only the container name and returns the remote result unchanged.
            Object response = m_connector.invoke( m_objectName, 
                                                  "removeContainer", 
                                                  new Object[] { containerName }, 
                                                  REMOVE_CONTAINER_SIGNATURE );
            
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }    
    
    /**
     * Array parameter types are again taken from the IEmptyArray constants' runtime classes, in
     * the order cmdarray, envp, workDirPath, inputBytes; this order must stay in step with the
     * argument array built in remoteExec.
     */
    private final static String[] REMOTE_EXEC_SIGNATURE = 
                                      new String[] { IEmptyArray.EMPTY_STRING_ARRAY.getClass().getName(),
                                                     IEmptyArray.EMPTY_STRING_ARRAY.getClass().getName(),
                                                     String.class.getName(),
                                                     IEmptyArray.EMPTY_BYTE_ARRAY.getClass().getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#remoteExec( String[], String[], String, byte[] )
     */
    @Override
    public IRemoteExecResult remoteExec( String[] cmdarray, 
                                         String[] envp, 
                                         String workDirPath, 
                                         byte[] inputBytes )
    {
        try
        {
            // cmdarray, envp and inputBytes are sent as given; no validation happens on this side,
            // so null arrays or entries reach the remote operation.
            Object response = m_connector.invoke( m_objectName, 
                                                  "remoteExec", 
                                                  new Object[] { cmdarray, envp, workDirPath, inputBytes }, 
                                                  REMOTE_EXEC_SIGNATURE );
            
            return ( IRemoteExecResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * Signature for the remote fileToBytes call in getFiles: a single String, the source path on
     * the remote side.
     */
    private final static String[] GET_FILE_SIGNATURE = 
                                      new String[] { String.class.getName() };

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#getFiles( String, String, boolean )
     */
    @Override
    public IRemoteCallResult getFiles( 
                                 String srcFilePath, 
                                 String destinationFilePath,
                                 boolean rewriteIfExists )
    {
        try
        {
		    // The remote result is cast straight to RemoteCallResultWithData because its zipped
		    // bytes are needed; any other result class fails the cast and is wrapped in
		    // ProxyRuntimeException.
		    RemoteCallResultWithData result = 
		            ( RemoteCallResultWithData ) m_connector.invoke( m_objectName, 
		                                                             "fileToBytes", 
		                                                             new Object[] { srcFilePath }, 
		                                                             GET_FILE_SIGNATURE );

            // A remote failure is returned to the caller unchanged, and nothing is written
            // locally.
            if( result.isSuccessful() == false )
            {
                return ( IRemoteCallResult )result;
            }

        	// The bytes are expanded under destinationFilePath on this machine; bytesToFile
        	// reports its own failures as a result, so only the remote call or the casts can throw
        	// here.
        	return bytesToFile( ( byte[] ) result.getData(), 
        	                    destinationFilePath,
        	                    rewriteIfExists );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }
    
    private final static String[] GET_ALL_HOSTNAMES_AND_IPS_SIGNATURE = 
                                      new String[] { Boolean.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#getAllHostnamesAndIPs( boolean )
     */
    @Override
    public String[] getAllHostnamesAndIPs( boolean _includeLoopback )
    {
        try
        {
            // The flag is boxed to match the java.lang.Boolean signature, and the response is
            // returned as a String array.
            Object response = m_connector.invoke( m_objectName,
                                                  "getAllHostnamesAndIPs",
                                                  new Object[] {Boolean.valueOf( _includeLoopback ) },
                                                  GET_ALL_HOSTNAMES_AND_IPS_SIGNATURE );
                                                  
            return ( String[] ) response;
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }
            
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#reload()
     */
    @Override
    public void reload()
    {
        try
        {
            Object[] params;
            String[] signature;

            // A parameterless operation: both arrays are empty and of equal length, and any result
            // is ignored.
            params    = new Object[] {};
            signature = new String[] {};

            m_connector.invoke( m_objectName, "reload", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#start()
     */
    @Override
    public void start()
    {
        try
        {
            Object[] params;
            String[] signature;

            params    = new Object[] {};
            signature = new String[] {};

            // Same empty-argument pattern as reload; the remote start operation's result is
            // discarded.
            m_connector.invoke( m_objectName, "start", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#stop()
     */
    @Override
    public void stop()
    {
        try
        {
            Object[] params;
            String[] signature;

            params    = new Object[] {};
            signature = new String[] {};

            // Empty-argument invoke of the remote stop operation; nothing is returned to the
            // caller.
            m_connector.invoke( m_objectName, "stop", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }
    
    private final static String[] DELETE_FILES_SIGNATURE = 
                                      new String[] { String.class.getName(), Boolean.class.getName() };
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#deleteFiles( String, boolean )
     */
    @Override
    public IRemoteCallResult deleteFiles( String pathOfdirectoryOrFile, boolean deleteContent )
    {
        try
        {
            // deleteContent is boxed to match the Boolean signature entry, and the remote result
            // is returned unchanged.
            Object response = m_connector.invoke( m_objectName, 
                                                  "deleteFiles", 
                                                  new Object[] { pathOfdirectoryOrFile, Boolean.valueOf( deleteContent ) }, 
                                                  DELETE_FILES_SIGNATURE );
                                                  
            return ( IRemoteCallResult ) response;        
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * Zips a local file or directory into memory for putFiles and reports the outcome as a
     * RemoteCallResultWithData whose data is the zip bytes on success and null on failure. It
     * never throws, because the whole body is inside a catch of Throwable.
     */
    private RemoteCallResultWithData fileToBytes(String srcFilePath) 
	{
    	
		try {
			
		     File srcFile = new File(srcFilePath);

		     // A missing source gives an unsuccessful result with a message naming the path,
		     // before any zipping is tried.
		     if (!srcFile.exists()) {
		     	 return new RemoteCallResultWithData(
		     	 							false,
		                                         "com.bradetec.mf.jmx.client.fileToBytes failed: "
		                                             + srcFilePath
		                                             + " does not exist",
		                                         null);
		     }
		    
		     // The serializer is rooted at the parent directory and given only the last path
		     // element, so for "/data/conf" it is rooted at "/data" and asked to zip "conf".
		     byte[] zipBytes = new ZipSerializer(srcFile.getParentFile())
		             .zipFileOrDir(srcFile.getName());

		     return new RemoteCallResultWithData(true, null, zipBytes);
		 } catch (Throwable t) {
		     // Any Throwable, errors included, becomes a failed result whose message is the prefix
		     // followed by the full stack trace from printStackTrace.
		     return new RemoteCallResultWithData(
		                                         false,
		                                         printStackTrace(
		                                                             t,
		                                                             "com.bradetec.mf.jmx.client.fileToBytes failed to zip \""
		                                                                 + srcFilePath
		                                                                 + "\": "),
		                                         null);
		 }

        
	}

	/**
	 * Writes zipped bytes received by getFiles to the local destination and reports the outcome as
	 * a RemoteCallResult; like fileToBytes, it catches every Throwable and never throws.
	 */
	private RemoteCallResult bytesToFile(byte[] src,
	                                     String destinationFilePath,
	                                     boolean rewriteIfExists) {
	    try {
	
	        File destinationFile = new File(destinationFilePath);
	
	        // If the destination exists and rewriteIfExists is false, fail without touching
	        // anything.
	        if (destinationFile.exists() && !rewriteIfExists) {
	            return new RemoteCallResult(
	                                        false,
	                                        "com.bradetec.mf.jmx.client.bytesToFile failed: "
	                                            + destinationFilePath
	                                            + " already exists");
	        }
	
	        // If the destination exists and rewriteIfExists is true, remove it recursively first,
	        // then check exists again. deleteObsolete ignores failed deletes, so this recheck is
	        // the only place a leftover is detected, and it stops the zip from being expanded over
	        // old content.
	        if (destinationFile.exists()) {
	            deleteObsolete(destinationFile);
	
	            if (destinationFile.exists()) {
	                return new RemoteCallResult(false,
	                                            "com.bradetec.mf.jmx.client.bytesToFile failed: Could not delete \""
	                                                + destinationFilePath + "\"");
	            }
	        }
	
	        // Expand the zipped bytes into the destination's parent directory
	        new ZipSerializer(destinationFile.getParentFile())
	                .expandZipFromBytes(src, destinationFile.getName());
	
	        return new RemoteCallResult(true, null);
	    } catch (Throwable t) {
	        return new RemoteCallResult(
	                                    false,
	                                    printStackTrace(
	                                                        t,
	                                                        "com.bradetec.mf.jmx.client.bytesToFile failed to unzip into \""
	                                                            + destinationFilePath + "\": "));
	    }
	}

    /**
     * Deletes a file, or a directory tree depth first. Children are removed before their directory
     * because File.delete does not remove a non-empty directory. The return values of delete are
     * not checked here; bytesToFile detects leftovers by calling exists afterwards.
     */
    private void deleteObsolete(File fileToDelete) {
        if (fileToDelete.isDirectory()) {

            String[] files = fileToDelete.list();

            for (int i = 0; i < files.length; i++) {
                deleteObsolete(new File(fileToDelete, files[i]));
            }

            fileToDelete.delete();
        } else {
            fileToDelete.delete();
        }
    }

    /**
     * Builds the failure text for the file helpers: the message, the platform line separator from
     * NEWLINE, then the exception's full stack trace as printed by Throwable.printStackTrace.
     */
    private static String printStackTrace(Throwable exception, String message)
    {
        StringBuffer buffer = new StringBuffer( message );
        buffer.append( NEWLINE );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Auto-flush is on, and printStackTrace writes its lines with println, so every line has
        // reached the byte stream before toByteArray reads it.
        PrintWriter writer = new PrintWriter( out, true );
        exception.printStackTrace( writer );
        byte[] data = out.toByteArray();
        try
        {
        	// Closing a ByteArrayOutputStream does not affect the bytes already copied out, and
        	// the IOException the signature allows is ignored.
        	out.close();
        }
        catch( IOException e )
        {
        }
        
        // The bytes are decoded with the platform default charset, the same one the PrintWriter
        // used to encode them.
        buffer.append( new String( data ) );

        return buffer.toString();
    }
}
