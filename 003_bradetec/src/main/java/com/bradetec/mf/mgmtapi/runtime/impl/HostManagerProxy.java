/*
 * Drives a remote host manager MBean through a JMSConnectorClient, and moves files between this
 * machine and that host as zipped byte arrays. Most methods invoke one named remote operation with
 * an argument array and a static signature array of parameter class names, cast the result and
 * wrap any exception in ProxyRuntimeException. putFiles zips a local file or folder with
 * fileToBytes and sends the bytes to the remote bytesToFile operation. getFiles does the reverse:
 * it fetches bytes from the remote fileToBytes operation and unpacks them locally with
 * bytesToFile. Local file problems come back as unsuccessful result objects carrying a message,
 * not as exceptions.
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
 * Implementation of the IHostManagerProxy interface using the JMSConnector.
 */
public final class HostManagerProxy extends AbstractProxy 
                                    implements IHostManagerProxy 
{

    /**
     * Platform line separator, placed between the reason and the stack trace in printStackTrace
     * messages.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    
    public HostManagerProxy(JMSConnectorClient connector, 
                            ObjectName objName)
    {
        // Passes the connector and MBean name to AbstractProxy; every remote call below goes
        // through m_connector to m_objectName.
        super(connector, objName);                           
    }
    
	public Properties getJVMProperties() {
		try 
		{
			// This operation takes no arguments, so the empty IEmptyArray constants serve as both
			// the argument and the signature arrays; a result that is not a Properties fails the
			// cast and is wrapped.
			return (Properties)m_connector.invoke(m_objectName,
								"getJVMProperties",
								IEmptyArray.EMPTY_OBJECT_ARRAY,
								IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (final Exception e) 
		{
			throw new ProxyRuntimeException(e);
		}
	}
    
	/**
	 * Parameter class names in the order downloadFileFromDS passes them; the flags are declared as
	 * java.lang.Boolean, which is why the primitive arguments are boxed with Boolean.valueOf.
	 */
	private final static String[] DOWNLOAD_FROM_DS_SIGNATURE = new String[]
	{
		String.class.getName(),
		String.class.getName(),
		Boolean.class.getName(),
		Boolean.class.getName()		                                	                     
	};
	
	public IRemoteCallResult downloadFileFromDS(String remotePath, 
												String localPath, 
												boolean overwrite, 
												boolean recursive)
	{
		try
		{
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"downloadFileFromDS",
									new Object[] {
										remotePath, 
										localPath, 
										Boolean.valueOf(overwrite), 
										Boolean.valueOf(recursive)
									},
									DOWNLOAD_FROM_DS_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
	
	
	/**
	 * Byte data first, then the target path and overwrite flag; the first entry is the runtime
	 * class name of an IEmptyArray array constant, which is the JVM name of that array type.
	 */
	private final static String[] PUT_FILE_SIGNATURE = new String[]
	{
		IEmptyArray.EMPTY_BYTE_ARRAY.getClass().getName(), 
		String.class.getName(),
		Boolean.class.getName()		                                   
	};	
	
	public IRemoteCallResult putFiles(String localPath, String remotePath, boolean overwrite)
	{
		try
		{
			// Zips locally before any remote call; if the local path is missing or cannot be
			// zipped, that failure result is returned and the host is never contacted.
			RemoteCallResultWithData fileToBytes = fileToBytes(localPath);
			if (!fileToBytes.isSuccessful())
				return fileToBytes;
			// The remote bytesToFile operation unpacks the bytes at remotePath and applies the
			// overwrite flag on its side.
			return 
				(IRemoteCallResult)m_connector.invoke(
													m_objectName, 
													"bytesToFile",
													new Object[] {(byte[])fileToBytes.getData(), remotePath, Boolean.valueOf(overwrite)},
													PUT_FILE_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}	
	
	private final static String[] LIST_DIRECTORY_SIGNATURE = new String[]
	{
		String.class.getName()                                	                     
	};
	
	/**
	 * The remote result must be an IFileDescriptor array, or the cast fails and is wrapped.
	 */
	public IFileDescriptor[] listDirectory(String fileOrFolderName)
	{
		try
		{
			return (IFileDescriptor[])(IFileDescriptor[])m_connector.invoke(
									m_objectName,
									"listDirectory",
									new Object[] {fileOrFolderName},
									LIST_DIRECTORY_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}


	/**
	 * Each setupContainer overload has its own signature array, and the operation name is shared,
	 * so these type names alone select the remote variant; their order and types must match its
	 * declaration.
	 */
	private final static String[] SETUP_CONTAINER_SIGNATURE = new String[]
	{
		Properties.class.getName(),
		String.class.getName()	                                	                     
	};
	
	public IRemoteCallResult setupContainer(Properties props, String configId)
	{
		try
		{
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"setupContainer",
									new Object[] {props, configId},
									SETUP_CONTAINER_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}	

	/**
	 * Adds a container name and home directory ahead of the properties and config id.
	 */
	private final static String[] HOME_SETUP_CONTAINER_SIGNATURE = new String[]
	{
		String.class.getName(),
		String.class.getName(),
		Properties.class.getName(),
		String.class.getName()	                                	                     
	};
	
	public IRemoteCallResult setupContainer(String containerName, String containerHome, Properties props, String configId)
	{
		try
		{
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"setupContainer",
									new Object[] {containerName, containerHome, props, configId},
									HOME_SETUP_CONTAINER_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	private final static String[] INSTALL_LAUNCHER_SIGNATURE = new String[]
	{
		String.class.getName()           
	};

	public IRemoteCallResult installLauncher(String launcherDir)
	{
		try
		{
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"installLauncher",
									new Object[] {launcherDir},
									INSTALL_LAUNCHER_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	private final static String[] SETUP_FROM_CONFIG_CONTAINER_SIGNATURE = new String[]
	{
		String.class.getName(),
		Properties.class.getName(),
		String.class.getName()	                                	                     
	};
	
	/**
	 * Same as the home variant above, but without the home path.
	 */
	public IRemoteCallResult setupContainer(String containerName, Properties props, String configId)
	{
		try
		{
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"setupContainer",
									new Object[] {containerName, props, configId},
									SETUP_FROM_CONFIG_CONTAINER_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}	

	/**
	 * The two launchContainer overloads differ only by the containerHome entry in the middle of
	 * the signature.
	 */
	private final static String[] LAUNCH_CONTAINER_SIGNATURE = new String[]
	{
		String.class.getName(),
		Boolean.class.getName()             	                     
	};
	
	public IRemoteCallResult launchContainer(String containerName, boolean overwriteExisting)
	{
		try
		{
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"launchContainer",
									new Object[] {containerName, Boolean.valueOf(overwriteExisting)},
									LAUNCH_CONTAINER_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}	

	private final static String[] LAUNCH_AT_OTHER_HOME_CONTAINER_SIGNATURE = new String[]
	{
		String.class.getName(),
		String.class.getName(),
		Boolean.class.getName()	                                	                     
	};
	
	public IRemoteCallResult launchContainer(String containerName, String containerHome, boolean overwriteExisting)
	{
		try
		{
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"launchContainer",
									new Object[] {containerName, containerHome, Boolean.valueOf(overwriteExisting)},
									LAUNCH_AT_OTHER_HOME_CONTAINER_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
				
	private final static String[] REMOVE_CONTAINER_SIGNATURE = new String[]
	{
		String.class.getName()     
	};

	public IRemoteCallResult removeContainer(String containerName)
	{
		try
		{
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"removeContainer",
									new Object[] {containerName},
									REMOVE_CONTAINER_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
	
	/**
	 * Command array, environment array, file to execute and stdin bytes; the array entries use the
	 * runtime class names of IEmptyArray constants, which are the JVM array type names.
	 */
	private final static String[] REMOTE_EXEC_SIGNATURE = new String[]
   	{
		IEmptyArray.EMPTY_STRING_ARRAY.getClass().getName(), 
		IEmptyArray.EMPTY_STRING_ARRAY.getClass().getName(), 
		String.class.getName(),
		IEmptyArray.EMPTY_BYTE_ARRAY.getClass().getName(),
   	};
   
	public IRemoteExecResult remoteExec(	String[] cmdArray, 
											String[] envp, 
											String fileToExecute,
											byte[] stdin)
	{
		try
		{
			// Arguments are forwarded without checks, so a null envp or stdin is sent as null and
			// the remote side decides what that means.
			return (IRemoteExecResult)m_connector.invoke(
				m_objectName, 
				"remoteExec",
				new Object[] {cmdArray, envp, fileToExecute, stdin},
				REMOTE_EXEC_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}	
	}
	
	private final static String[] GET_FILE_SIGNATURE = new String[]
	{
		String.class.getName()
	};   
	public IRemoteCallResult getFiles(	String remoteFileName, 
										String localFilePath, 
										boolean force)
	{
		try
		{
			// The remote result is cast to the concrete RemoteCallResultWithData, and the host
			// must return that class; an unsuccessful result, with its message, is handed back
			// unchanged.
			RemoteCallResultWithData fileToBytes = (RemoteCallResultWithData)m_connector.invoke(m_objectName, 
						"fileToBytes",
						new Object[] {remoteFileName},
						GET_FILE_SIGNATURE);
			if (!fileToBytes.isSuccessful())
				return fileToBytes;
			// Unpacks locally; bytesToFile reports its own failures as a result, so only connector
			// or cast errors reach the catch below.
			return bytesToFile(
				(byte[])fileToBytes.getData(), 
				localFilePath,
				force);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	private final static String[] GET_ALL_HOSTNAMES_AND_IPS_SIGNATURE = new String[]
	{
		Boolean.class.getName()
	};   
	public String[] getAllHostnamesAndIPs(boolean inIdentityOrder)
	{
		try
		{
			return (String[])(String[])m_connector.invoke(m_objectName, 
							"getAllHostnamesAndIPs",
							new Object[] {Boolean.valueOf(inIdentityOrder)},
							GET_ALL_HOSTNAMES_AND_IPS_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void reload()
	{
		try
		{
			// reload, start and stop build fresh empty arrays on each call and discard any result.
			m_connector.invoke(m_objectName, "reload", new Object[] {}, new String[] {});
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
		
	public void start()
	{
		try
		{
			m_connector.invoke(m_objectName, "start", new Object[] {}, new String[] {});
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
	
	public void stop()
	{
		try
		{
			m_connector.invoke(m_objectName, "stop", new Object[] {}, new String[] {});
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
	
	private final static String[] DELETE_FILES_SIGNATURE = new String[]
	{
        String.class.getName(),
        Boolean.class.getName()
	};   
	public IRemoteCallResult deleteFiles(String filename, boolean recursive)
	{
		try
		{
			// The recursive flag is boxed to match the java.lang.Boolean signature entry.
			return (IRemoteCallResult)m_connector.invoke(
									m_objectName,
									"deleteFiles",
									new Object[] {filename, Boolean.valueOf(recursive)},
									DELETE_FILES_SIGNATURE);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
    

	//
	// PRIVATE METHODS
	//
    //these accept local files
	private RemoteCallResultWithData fileToBytes(
    		final String commandFileToSend)
	{
    	try
    	{
    		// commandFileToSend names a file or folder on this machine.
    		final File start = new File(commandFileToSend);
    		// A missing path gives an unsuccessful result with null data, not an exception.
    		if (!start.exists())
    		{
    			return new RemoteCallResultWithData(
    					false, 
    					"com.bradetec.mf.jmx.client.fileToBytes failed: " + commandFileToSend + " does not exist", 
						null);
    		}
    		// The serializer is rooted at the parent directory and given only the last path
    		// element; bytesToFile mirrors this by expanding into the target's parent under the
    		// target's name.
    		final ZipSerializer serializer = new ZipSerializer(start.getParentFile());
    		return new RemoteCallResultWithData(
				true,
				null,
				serializer.zipFileOrDir(start.getName()));
    	}
    	catch(Throwable t)
    	{
    		// Any Throwable, errors included, becomes a failed result whose message holds the
    		// reason and the full stack trace.
    		return new RemoteCallResultWithData(
    				false, 
    				printStackTrace(t, "com.bradetec.mf.jmx.client.fileToBytes failed to zip \"" + commandFileToSend + "\": "), 
    				null);
    	}
	}
	private RemoteCallResult bytesToFile(
		final byte[] data, 
		final String pathWhereToInstall,
		final boolean overwriteExisting)
	{
		try
		{
			final File targetPath = new File(pathWhereToInstall);
			// An existing target with overwrite off is refused before anything on disk changes.
			if (targetPath.exists() && !overwriteExisting)
			{
				return new RemoteCallResult(
						false, 
						"com.bradetec.mf.jmx.client.bytesToFile failed: " + pathWhereToInstall + " already exists");
			}
			else if (targetPath.exists())
			{
				// deleteObsolete ignores the outcome of each delete, so existence is checked
				// again, and a target that survives fails the call instead of being unpacked over.
				deleteObsolete(targetPath);
				if (targetPath.exists())
				{
					return new RemoteCallResult(
						false, 
						"com.bradetec.mf.jmx.client.bytesToFile failed: Could not delete \"" + pathWhereToInstall + "\"");
				}
			}
			// Unpacks into the parent directory under the target's last name, matching how
			// fileToBytes packed it.
			final ZipSerializer serializer = new ZipSerializer(targetPath.getParentFile());
			serializer.expandZipFromBytes(data, targetPath.getName());
			return new RemoteCallResult(true, null);
		}
		catch(Throwable t)
		{
			return new RemoteCallResult(
						false, 
						printStackTrace(t, "com.bradetec.mf.jmx.client.bytesToFile failed to unzip into \"" + pathWhereToInstall + "\": "));
		}					
	}
	private void deleteObsolete(
		final File fileOrFolder)
	{
		// Depth-first removal: a directory's children are deleted before the directory, because
		// File.delete cannot remove a non-empty directory.
		if (fileOrFolder.isDirectory())
		{
			final String[] contents = fileOrFolder.list();
			for (int ii = 0; ii < contents.length; ii++)
			{
				final File doomed = new File(fileOrFolder, contents[ii]);
				deleteObsolete(doomed);
			}
			// By now the directory should be empty; a failed delete here is silent and is caught
			// only by the caller's existence check.
			fileOrFolder.delete();
		}
		else
			fileOrFolder.delete();
	}	
    private static String printStackTrace(final Throwable t, final String reason)
    {
        // The message is the reason, then a line separator, then the throwable's full stack trace
        // text.
        final StringBuffer buffer = new StringBuffer(reason);
        buffer.append(NEWLINE);
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Autoflush is needed because the PrintWriter buffers internally; printStackTrace writes
        // each line with println, and autoflush pushes it into os before toByteArray reads the
        // bytes.
        t.printStackTrace(new PrintWriter(os, true));
        final byte[] messageBytes = os.toByteArray();
        try
        {
            // Closing a ByteArrayOutputStream leaves its data untouched, and the bytes were
            // already copied out above.
            os.close();
        }
        catch(IOException ignore) {}
        // Decoded with the platform default charset, the same one the PrintWriter used to encode.
        buffer.append(new String(messageBytes));
        return buffer.toString();
    }

}
